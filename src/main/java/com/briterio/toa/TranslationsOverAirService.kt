/*
 * Downloads translated strings for every locale named in a comma-separated resource and hands them
 * to Restring, which lets views show them. Call init first: it stores the application context that
 * refresh reads, and it sets up Restring and ViewPump with the reword and font interceptors.
 * refresh builds the API client on first use, fetches each locale on the io scheduler, drops null
 * values and reports failures to the crash logging service.
 */
package com.briterio.toa

import android.content.Context
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService
import com.briterio.base.R
import com.briterio.base.model.api.Api
import com.briterio.base.util.FontLayoutInterceptor
import com.briterio.toa.api.TranslationOverAirApi
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.RewordInterceptor
import dev.b3nedikt.viewpump.ViewPump
import rx.Observable
import rx.schedulers.Schedulers
import java.util.Locale

object TranslationsOverAirService {
    /**
     * Created once by getApi and reused by every later refresh.
     */
    private var api: TranslationOverAirApi? = null
    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        // refresh reads this lateinit field, so calling refresh before init throws.
        this.context = context.applicationContext
        Restring.init(context)

        ViewPump.init(RewordInterceptor, FontLayoutInterceptor())
    }

    private fun getApi(context: Context): TranslationOverAirApi {
        if (null == api) {
            api = Api.createRestAdapterBuilder(context).build().create(TranslationOverAirApi::class.java)
        }
        return api!!
    }

    fun refresh() {
        val api = getApi(this.context)
        val festivalId = Api.festival(this.context)
        val editionId = Api.edition(this.context)

        val supportedLocalesCsv = this.context.applicationContext.getString(R.string.supportedLocales)
        // For example, "en, de" becomes ["en", "de"], because trimming removes the spaces after
        // the commas.
        val locales = supportedLocalesCsv.split(",").map { it.trim() }

        // execute() blocks, so observeOn moves each locale's fetch onto an io thread instead of
        // the caller's thread.
        Observable.from(locales).observeOn(Schedulers.io()).subscribe({ locale ->
            val strings: HashMap<String, String?>? = api.fetchTranslations(festivalId, editionId, locale).execute().body()
            // A null body becomes an empty map, so Restring only ever gets non-null strings.
            val map = strings?.filter { it.value != null }?.mapValues { it.value!! } ?: mapOf()
            Restring.putStrings(Locale.forLanguageTag(locale), map)
        }, {
            ServiceProvider.get(CrashLoggingService::class.java).logException(it)
        })
    }
}
