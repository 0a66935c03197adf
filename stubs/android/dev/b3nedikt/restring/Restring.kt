// Stand-in for Restring (dev.b3nedikt.restring:restring), which is not served here: strings put in
// at run time, per locale, replace the app's string resources in wrapped contexts; they are kept in
// preferences across starts. Called members only.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Restring {

    private val strings = ConcurrentHashMap<Locale, MutableMap<String, CharSequence>>()
    private var prefs: SharedPreferences? = null

    /** Loads the strings kept from earlier starts. */
    @JvmStatic
    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("Restring", Context.MODE_PRIVATE)
        this.prefs = prefs
        for ((key, value) in prefs.all) {
            val (tag, name) = key.split('/', limit = 2)
            stringsOf(Locale.forLanguageTag(tag))[name] = value.toString()
        }
    }

    @JvmStatic
    fun putStrings(locale: Locale, strings: Map<String, CharSequence>) {
        stringsOf(locale).putAll(strings)
        prefs?.edit()?.apply {
            strings.forEach { (name, value) -> putString(locale.toLanguageTag() + "/" + name, value.toString()) }
        }?.apply()
    }

    /** A context whose resources give the strings put into Restring. */
    @JvmStatic
    fun wrapContext(base: Context): Context = object : ContextWrapper(base) {
        private val resources by lazy { RestringResources(base.resources) }
        override fun getResources(): Resources = resources
    }

    /** The text of string resource [id] in [resources]' locale, Restring's when it has one. */
    internal fun getText(resources: Resources, id: Int): CharSequence? {
        if (resources.getResourceTypeName(id) != "string") return null
        val locale = ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()
        val name = resources.getResourceEntryName(id)
        return strings[locale]?.get(name) ?: strings[Locale(locale.language)]?.get(name)
    }

    private fun stringsOf(locale: Locale) = strings.getOrPut(locale) { ConcurrentHashMap() }

    /**
     * Only getText is replaced, so string arrays and plurals keep the app's values, unlike
     * Restring, which also replaces those.
     */
    @Suppress("DEPRECATION")
    private class RestringResources(private val base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
        override fun getText(id: Int): CharSequence = Restring.getText(base, id) ?: base.getText(id)
        override fun getText(id: Int, def: CharSequence?): CharSequence? = Restring.getText(base, id) ?: base.getText(id, def)
    }
}
