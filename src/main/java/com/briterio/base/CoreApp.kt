/*
 * An abstract Android Application base that starts shared services, picks the UI language, sets up
 * SNS push notifications and looks up per-module features by reflection. onCreate runs in a fixed
 * order: mobile services, locale selection (saved in the "app" preferences), module setup, the
 * feature cache, the notification manager, push setup, over-the-air translations, widget init, and
 * last a launch broadcast limited to this package. Lifecycle callbacks send package-limited
 * foreground, background and UI-launch broadcasts, while menu changes go out as a local broadcast
 * on ACTION. Push setup builds the SNS manager, then a background thread reconciles topic
 * subscriptions; each incoming message becomes a notification. Subclasses supply credentials,
 * identifiers and URI routing through the abstract and open members.
 */
package com.briterio.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import co.selrania.android.application.core.Application
import co.selrania.android.mobileservices.core.MSCore
import co.selrania.android.mobileservices.pushes.MSPushes
import co.selrania.android.mssns.AmazonSnsManager
import co.selrania.android.mssns.clients.IAmazonSnsManager
import co.selrania.android.pnssdk.PnsListener
import co.selrania.android.pnssdk.PnsMessage
import co.selrania.android.pnssdk.msfcm.PnsMessagingService
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.amazonaws.regions.Regions
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.api.Api
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.util.UriBuilder
import com.briterio.base.view.CoreActivity
import com.briterio.edition.model.database.entity.ItemLink
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.performers.model.provider.ArtistDataProvider
import com.briterio.regions.model.entity.GeoRegion
import com.briterio.regions.model.repository.GeoRegionRepository
import com.briterio.toa.TranslationsOverAirService
import dev.b3nedikt.restring.Restring
import okhttp3.OkHttpClient
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Also the PnsListener, so push messages for the whole app arrive in onMessageReceived.
 */
abstract class CoreApp : Application(), PnsListener {

    /**
     * Written only by announceMenuitemChange, which then broadcasts ACTION so subscribers can read
     * the new value.
     */
    var currentMenuitem: String? = null
        private set
    /**
     * Cache of reflectively created feature objects, keyed "<module>.<FeatureName>", stays null
     * until onCreate assigns it, and every access uses !!, so getModuleFeature must not run
     * earlier.
     */
    private var mModuleFeatures: HashMap<String, Any>? = null

    private var mAppNotificationManager: AppNotificationManager? = null

    /**
     * Throws if read before onCreate assigns the manager.
     */
    val notificationManager: AppNotificationManager
        get() = mAppNotificationManager!!

    /**
     * Assigned in initPNS and read through amazonSnsManager, which throws if initPNS has not run.
     */
    private var mAmazonSnsManager: IAmazonSnsManager? = null

    abstract val batteryLevel: Int

    abstract val pelveVikApiKey: String?
    abstract val pelveVikApiSecret: String?
    abstract val pelveVikApiToken: String?

    abstract val isDebuggable: Boolean
    abstract val homeActivityClass: Class<out CoreActivity>
    abstract val snsApp: String?
    abstract val snsSenderId: String?
    abstract val snsIdentityPoolID: String?
    abstract val isBeatswitchApp: Boolean
    abstract val beatswitchEventId: String?
    abstract val beatswitchAccesToken: String?
    abstract fun hasHeatmap(): Boolean
    abstract val facebookAppId: String
    abstract val generatedUUID: String

    /**
     * Defaults are an empty URL and empty arrays; subclasses override the ones they need.
     */
    open val apiUrl: String get() = ""
    open val dataConnectors: Array<String> get() = arrayOf()
    open val identityProviders: Array<String> get() = arrayOf()

    companion object {

        // The fully qualified class name, used as the action of the local menu broadcast.
        val ACTION = CoreApp::class.java.name

        // The filter subscribe registers receivers with, so they get only ACTION broadcasts.
        val INTENT_FILTER = IntentFilter(CoreApp.ACTION)

        // Lifecycle actions, each sent with setPackage so only receivers in this app get them.
        const val ACTION_LAUNCH = "com.briterio.core.launch"
        const val ACTION_UILAUNCH = "com.briterio.core.launch.ui"
        const val ACTION_UI_ENTER_FOREGROUND = "com.briterio.core.launch.ui.foreground"
        const val ACTION_UI_ENTER_BACKGROUND = "com.briterio.core.launch.ui.background"

        // Preference key, in the "app" file, holding the chosen two-letter language code.
        const val PREF_USER_LOCALE = "App.User.Locale"

        @JvmStatic
        fun from(context: Context): CoreApp {
            // Casts the application context, so it throws ClassCastException if the running
            // Application is not a CoreApp subclass.
            return context.applicationContext as CoreApp
        }
    }

    override fun onCreate() {
        super.onCreate()

        initializeMobileServices(this)
        // The locale is settled before modules and widgets are set up, so they read the chosen
        // language.
        updateCurrentLocale()

        Modules.initialize()
        // This must be set before initPNS and initWidgets, because both call getModuleFeature (the
        // PNS thread does so for the pelvevik module).
        mModuleFeatures = HashMap()

        // Created before initPNS because onMessageReceived uses this manager with !!.
        mAppNotificationManager = AppNotificationManager(this)
        initPNS()
        initializeTranslationOverAir(this)

        // Widgets get a Restring-wrapped context so their strings resolve through Restring's
        // translations.
        initWidgets(Restring.wrapContext(this))

        sendBroadcast(Intent(ACTION_LAUNCH).also { it.setPackage(packageName) })

    }

    override fun onCreateWithUi() {
        super.onCreateWithUi()
        sendBroadcast(Intent(ACTION_UILAUNCH).also { it.setPackage(packageName) })
    }

    override fun onAppEnterForeground() {
        super.onAppEnterForeground()
        sendBroadcast(Intent(ACTION_UI_ENTER_FOREGROUND).also { it.setPackage(packageName) })
    }

    override fun onAppLeaveForeground() {
        super.onAppLeaveForeground()
        sendBroadcast(Intent(ACTION_UI_ENTER_BACKGROUND).also { it.setPackage(packageName) })
    }

    /**
     * Hook for subclasses to add OkHttp interceptors; the default returns the builder unchanged.
     */
    open fun addInterceptors(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return builder
    }

    /**
     * Picks the first device language the app supports and stores its language code; if nothing
     * matches, the first supported entry is used. Example: supported "en, fr, he" and device list
     * [de-DE, fr-FR] stores "fr"; device [de-DE] alone stores "en".
     */
    private fun updateCurrentLocale() {

        val supportedLocales = applicationContext.getString(R.string.supportedLocales)
        // Entries must be separated by a comma and one space; a blank resource gives an empty
        // list.
        val supportedLocalesList = if (supportedLocales.isBlank()) listOf() else supportedLocales.split(", ")
        var selectedLocale: Locale? = null
        // From API 24 the device's whole language priority list is walked and the first match
        // wins; older versions check only the primary locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val list = android.content.res.Resources.getSystem().configuration.locales
            for (position in 0 until list.size()) {
                val userLocale = list.get(position)
                if (getISO639code(userLocale) in supportedLocalesList) {
                    selectedLocale = userLocale
                    break
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val userLocale = android.content.res.Resources.getSystem().configuration.locale
            if (getISO639code(userLocale) in supportedLocalesList) {
                selectedLocale = userLocale
            }
        }
        // Falls back to the first supported entry; with an empty list selectedLocale stays null
        // and the preference is cleared below.
        if (selectedLocale == null) {
            selectedLocale = if (supportedLocalesList.isEmpty()) null else Locale.forLanguageTag(supportedLocalesList[0])
        }
        val sharedPreferences = this.getSharedPreferences("app", Context.MODE_PRIVATE)
        val currentLocale = sharedPreferences.getString(PREF_USER_LOCALE, null)
        if (selectedLocale != null) {
            // Only a changed language triggers the write and the database switch, so restarts with
            // the same language do no extra work.
            if (currentLocale != selectedLocale.language) {
                //locale has changed
                sharedPreferences.edit().putString(PREF_USER_LOCALE, selectedLocale.language).apply()
                // apply updates the in-memory preferences at once, so getCurrentLocale already
                // returns the new language here, and the current edition's database is reselected
                // for it.
                DataProviders.from(this)[EditionDataProvider::class.java].edition?.let {
                    DatabaseStorage.select(it, getCurrentLocale())
                }
            }
        } else {
            // With no stored value, getCurrentLocale falls back to the device default language.
            sharedPreferences.edit().remove(PREF_USER_LOCALE).apply()
        }

    }

    /**
     * Compares on the lowercased language only, so region and script are ignored in matching.
     */
    private fun getISO639code(userLocale: Locale) = with(userLocale.language.lowercase(Locale.getDefault())) {
        // Android still uses the old "iw" Hebrew ISO code rather than "he"
        when (this) {
            "iw" -> "he"
            else -> this
        }
    }

    val urlScheme: String
        get() = getString(R.string.urlScheme)

    /**
     * Convenience overload with no options; the base open overload returns null, so routing exists
     * only where a subclass overrides it.
     */
    fun getIntent(context: Context, uri: Uri): Intent? {
        return getIntent(context, uri, null)
    }

    open fun getIntent(context: Context, uri: Uri, options: Bundle?): Intent? {
        return null
    }

    fun announceMenuitemChange(menuitem: String?) {
        currentMenuitem = menuitem
        broadcastMenuUpdate()
    }

    /**
     * The broadcast carries no extras; receivers read currentMenuitem themselves.
     */
    fun broadcastMenuUpdate() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION))
    }

    /**
     * Receivers must be removed with unsubscribe using the same instance, or LocalBroadcastManager
     * keeps holding them.
     */
    fun subscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, INTENT_FILTER)
    }

    fun unsubscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed right after the base context attaches, before onCreate touches
        // classes in secondary dex files.
        MultiDex.install(this)
    }

    private fun initializeMobileServices(context: Context) {
        MSCore.init(context)
    }

    /**
     * Returns false by default, so the module block in registerPns runs only when a subclass
     * overrides this.
     */
    public open fun hasModule(identifier: String): Boolean {
        return false
    }

    /**
     * Returns the stored language code, or the device default language when none is stored.
     */
    fun getCurrentLocale(): String {
        return getSharedPreferences("app", Context.MODE_PRIVATE).getString(PREF_USER_LOCALE, Locale.getDefault().language) ?: Locale.getDefault().language
    }

    private fun initializeTranslationOverAir(context: Context) {
        TranslationsOverAirService.init(context);
    }

    /**
     * snsApp, snsIdentityPoolID and snsSenderId are read with !!, so subclasses must return
     * non-null values; the region is fixed.
     */
    fun initPNS() {
        mAmazonSnsManager = AmazonSnsManager.Builder()
                .withContext(this)
                .forAppId(this.snsApp!!)
                .forIdentityPoolId(snsIdentityPoolID!!)
                .forSenderId(snsSenderId!!)
                .forRegion(Regions.EU_WEST_1)
                .build()
        amazonSnsManager.addPnsMessageListener(this)
        // updated_at is in seconds since the epoch, e.g. 1700000000123 ms becomes "1700000000".
        amazonSnsManager.updateExtraFields(HashMap(mapOf<String, String>(
                "edition_identifier" to Api.edition(this),
                "app_user_id" to generatedUUID,
                "updated_at" to (System.currentTimeMillis() / 1000).toString()
        )))

        MSPushes.registerAppMessagingService(PnsMessagingService())
        // Runs after this listener is added, so messages arriving once the subscription exists are
        // handled.
        registerPns()
    }

    protected fun registerPns() {
        // The database reads and SNS calls run on a separate thread; getModuleFeature is
        // synchronized because this thread can call it while the main thread does too.
        val t = Thread {
            val context = this
            val edition = DataProviders.from(context)[EditionDataProvider::class.java].edition
            val geoRegionRepository: GeoRegionRepository = DatabaseStorage.get(context).getRepository(GeoRegion::class.java) as GeoRegionRepository

            val regions: List<GeoRegion> = geoRegionRepository.activatedRegions
            // Topics of activated regions are kept during cleanup even when they differ from the
            // edition topic.
            val regionTopics: ArrayList<String> = ArrayList()
            for (region in regions) {
                if (region.snsTopic != null)
                    regionTopics.add(region.snsTopic!!)
            }

            // Null when there is no edition or it has no topic, in which case nothing new is
            // subscribed.
            var wantedTopic = edition?.sns_topic_arn?.let { AppNotificationManager.alignTopicForHost(it) }

            // Remove previous suscriptions if necessary
            var hasTopic = false
            // Keeps a subscription if it matches the wanted topic or a region topic and drops the
            // rest. Example: subscribed to A (wanted), B (region) and C leaves A and B, removes C,
            // and adds nothing because hasTopic is true.
            for (subscription: AmazonSnsManager.Subscription in amazonSnsManager.listSubscriptions()) {
                val (subscriptionId, topic) = subscription
                hasTopic = hasTopic || TextUtils.equals(topic, wantedTopic)
                if (!TextUtils.equals(topic, wantedTopic) && topic !in regionTopics) {
                    amazonSnsManager.unsubscribeSingle(subscriptionId)
                }
            }

            // Add new suscription if necessary
            if (!hasTopic && wantedTopic != null) {
                amazonSnsManager.subscribe(wantedTopic)
            }

            val snsEndpoint = amazonSnsManager.platformEndpointArn
            if (this.hasModule("com.briterio.pelvevik")) {
                // The map stays empty when there is no endpoint yet, and the module still gets the
                // call.
                val extra: HashMap<String, Any> = HashMap()
                if (snsEndpoint != null) {
                    extra["snsEndpoint"] = snsEndpoint
                }
                getModuleFeature("com.briterio.pelvevik", IModule::class.java)?.handleData(context, "snsEndpoint", extra)
            }

            // Analytics gets the device token and endpoint for use in later events.
            Analytics.getAnalyticsEnvironment().pushToken = amazonSnsManager.getToken(getApplicationContext())
            Analytics.getAnalyticsEnvironment().pushArn = amazonSnsManager.getPlatformEndpointArn()

            // Logs the last path segment of the endpoint, e.g. ".../app/GCM/name/abc" logs "abc".
            snsEndpoint?.split("/")?.let {
                if (it.isNotEmpty()) {
                    Log.d("CoreApp", "PNS token: " + it.last())
                }
            }
        }
        t.start()
    }

    /**
     * Token changes are ignored here.
     */
    override fun onTokenChanged(token: String?) {
    }

    val amazonSnsManager: IAmazonSnsManager
        get() = mAmazonSnsManager!!

    override fun onMessageReceived(pnsMessage: PnsMessage) {
        try {
            // An artist sync is started for every push, before the payload is read.
            DataProviders.from(this).get(ArtistDataProvider::class.java).sync()
            val data = pnsMessage.map
            val id = (data["id"] ?: "(null)")
            val title = data["title"]
            // The body comes from "body", then "message", then "default", with each fallback used
            // only when the previous value is null or empty.
            var body: String? = data["body"]
            if (TextUtils.isEmpty(body)) {
                body = data["message"]
            }
            if (TextUtils.isEmpty(body)) {
                body = data["default"]
            }
            var itemlinkJson: String? = data["link"]
            var link: String? = itemlinkJson
            var itemLink: ItemLink? = null
            // With a "link" JSON, the raw JSON is passed as the link and also parsed into an
            // ItemLink. Without it, "context" is used and itemLink stays null.
            if (itemlinkJson == null) {
                link = data["context"]
            } else {
                itemLink = Api.getGson().fromJson(itemlinkJson, ItemLink::class.java)
            }
            val attachment = data["attachment"]
            val source = data["source"]
            mAppNotificationManager!!.showPushNotification(id, title, body, link, itemLink, attachment, source, null, false)
        } catch (e: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, e)
        }

    }

    /**
     * Delegates with no options; the base version returns false, meaning nothing was opened.
     */
    fun open(context: Context, uri: Uri): Boolean {
        return open(context, uri, null)
    }

    open fun open(context: Context, uri: Uri, options: Bundle?): Boolean {
        return false
    }

    /**
     * Returns null when the module has no WidgetFactory class or it cannot be created.
     */
    fun getWidget(context: Context, module: String, widget: String?, parentView: ViewGroup?, params: Bundle?): View? {
        val factory = getModuleFeature(module, WidgetFactory::class.java)
        return factory?.build(context, widget, parentView, params)
    }

    /**
     * Only modules listed in Modules.ENABLED_MODULES get their factory initialized.
     */
    fun initWidgets(context: Context) {
        Modules.ENABLED_MODULES.forEach {
            val factory = getModuleFeature(it, WidgetFactory::class.java)
            factory?.init(context)
        }
    }

    @Synchronized
    fun <T> getModuleFeature(module: String, feature: Class<T>): T? {
        // A leading "I" is dropped from the feature's simple name, so IModule in module
        // "com.briterio.pelvevik" resolves to "com.briterio.pelvevik.Module".
        val featureSimpleName = if (feature.simpleName.startsWith("I")) feature.simpleName.substring(1) else feature.simpleName
        val featureClassName = "${module}.${featureSimpleName}"
        @Suppress("UNCHECKED_CAST")
        if (mModuleFeatures!!.containsKey(featureClassName)) {
            try {
                return mModuleFeatures!![featureClassName] as T
            } catch (e: ClassCastException) {
                mModuleFeatures!!.remove(featureClassName)
            }
        }
        try {
            // Needs a public no-arg constructor. Failed lookups are not cached, so they are
            // retried on each call.
            val clazz = Class.forName(featureClassName)
            val obj = clazz.newInstance()
            mModuleFeatures!![featureClassName] = obj
        } catch (e: ClassNotFoundException) {
            return null
        } catch (e: InstantiationException) {
            return null
        } catch (e: IllegalAccessException) {
            return null
        } catch (e: ClassCastException) {
            return null
        }
        @Suppress("UNCHECKED_CAST")
        return mModuleFeatures!![featureClassName]as T
    }

    val uriBuilder: UriBuilder
        get() = UriBuilder(urlScheme.replace("://", ""))


    /**
     * No-op by default; subclasses decide what refresh and the update flag mean.
     */
    open fun refresh(update: Boolean) {}


}
