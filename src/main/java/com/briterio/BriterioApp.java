/*
 * Sets up the application at startup and routes app-wide events. onCreate builds the analytics
 * environment from the selected edition, then registers crash logging, logging and other services.
 * It also initializes identity providers, data connectors, feature modules and image loading.
 * Entering the foreground calls refresh, which syncs the edition on a worker thread and then
 * starts one thread per data provider. open resolves a deep link by asking the base navigation
 * manager, then each enabled module, then data connectors and identity providers, and getIntent
 * asks each enabled module for an Intent. The lists in BuildConfig decide which modules,
 * connectors and providers take part.
 */
package com.briterio;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;

import co.selrania.android.analytics.cmcdp.CmCdpAnalytics;
import co.selrania.android.analytics.tealium.TealiumAnalytics;
import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService;
import co.selrania.android.serviceprovider.core.logging.DefaultLoggingService;
import co.selrania.android.serviceprovider.core.logging.ListLoggingService;
import co.selrania.android.serviceprovider.core.logging.LoggingService;
import co.selrania.android.serviceprovider.firebase.crashlytics.FirebaseCrashlyticsService;
import co.selrania.dexter.Dexter;

import com.briterio.albums.model.provider.AlbumDataProvider;
import com.briterio.app.AppExtensions;
import com.briterio.base.CoreApp;
import com.briterio.base.IModule;
import com.briterio.base.INavigationManager;
import com.briterio.base.Modules;
import com.briterio.base.analytics.Analytics;
import com.briterio.base.analytics.BriterioAnalyticsEnvironment;
import com.briterio.base.model.database.DatabaseStorage;
import com.briterio.base.model.provider.ApiMetadataDataProvider;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.model.service.ArService;
import com.briterio.base.model.service.FriendService;
import com.briterio.base.navigation.TemplateStorage;
import com.briterio.base.tabs.MainActivity;
import com.briterio.base.view.CoreActivity;
import com.briterio.base.view.CoreFragment;
import com.briterio.cards.model.provider.CardDataProvider;
import com.briterio.dataconnector.DataConnector;
import com.briterio.dataconnector.DataConnectorManager;
import com.briterio.edition.model.database.entity.Edition;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.fullmap.model.provider.MapOptionsProvider;
import com.briterio.identityprovider.IdentityProvider;
import com.briterio.identityprovider.IdentityProviderManager;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.performers.model.provider.StageDataProvider;
import com.briterio.playlist.model.provider.PlaylistDataProvider;
import com.briterio.pois.model.provider.PoiDataProvider;
import com.briterio.practical.model.provider.PracticalDataProvider;
import com.briterio.regions.model.provider.RegionDataProvider;
import com.briterio.sponsors.model.provider.SponsorsDataProvider;
import com.briterio.tickettypes.provider.TicketTypesDataProvider;
import com.briterio.toa.TranslationsOverAirService;
import com.briterio.user.model.provider.UserProfileProvider;
import com.squareup.picasso.Picasso;
import com.tealium.core.Environment;

import dev.b3nedikt.restring.Restring;

import dexternetwork.DexterOkHttp3Adapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class BriterioApp extends CoreApp {

	/**
	 * Serves both as the name of the SharedPreferences file and as the key inside it that holds
	 * the per-install identifier.
	 */
	public static final String KEY_UUID = "BriterioUUID";

	@Override
	public void onCreate() {
        // Create the analytics environment
        BriterioAnalyticsEnvironment environment = new BriterioAnalyticsEnvironment(this, false);
		environment.setAppVersion(BuildConfig.VERSION_NAME);

		EditionDataProvider editionDataProvider = DataProviders.from(this).get(EditionDataProvider.class);

		// When an edition was chosen earlier, its database is selected for the current locale and
		// its route identifier goes into the analytics environment; a null route identifier
		// becomes "", which the check below then replaces.
		if (editionDataProvider.hasSelectedEdition()) {
			Edition edition = editionDataProvider.getEdition();

			if (edition != null) {
				DatabaseStorage.select(edition, getCurrentLocale());
				environment.setSelectedEditionRouteIdentifier(
						edition.route_identifier != null ? edition.route_identifier : ""
				);
			}
		}

		// Falls back to the build's editionRouteIdentifier resource when no edition is selected,
		// the stored edition is null or its route identifier is empty.
		if (TextUtils.isEmpty(environment.getSelectedEditionRouteIdentifier())) {
			environment.setSelectedEditionRouteIdentifier(getString(R.string.editionRouteIdentifier));
		}
		// getGeneratedUUID persists its value, so the analytics user id stays the same across
		// launches of one install.
		environment.setAppUserId(getGeneratedUUID());

		// The environment is installed before CoreApp.onCreate and addAnalyticsTrackers run, so it
		// is already in place for both.
		Analytics.setAnalyticsEnvironment(environment);
		super.onCreate();
		addAnalyticsTrackers();

		// The crash service is registered and started before setCrashlyticsCustomKeys, which looks
		// it up through ServiceProvider to attach its keys.
		ServiceProvider.register(CrashLoggingService.class, new FirebaseCrashlyticsService(this));
		ServiceProvider.get(CrashLoggingService.class).start();

		setCrashlyticsCustomKeys();

		// refresh and syncData log through whatever is registered under LoggingService.class; here
		// that is a ListLoggingService with one DefaultLoggingService added.
		ListLoggingService loggingService = new ListLoggingService();
		loggingService.add(new DefaultLoggingService(false));

		ServiceProvider.register(LoggingService.class, loggingService);
		ServiceProvider.register(FriendService.class, new FriendService(this));
		ServiceProvider.register(ArService.class, new ArService(this));

        // Identity providers, data connectors and the feature modules get this Restring-wrapped
        // context, so their string lookups go through Restring.
        Context context = Restring.wrapContext(this);

        IdentityProviderManager.initialize(context);

        DataConnectorManager.initialize(context);

        // The same connector list receives the foreground, background, sync and deep-link calls
        // made later in this class.
        for (DataConnector dataConnector : DataConnectorManager.instance.getDataConnectors()) {
            dataConnector.onAppLaunched();
        }

		AppExtensions.INSTANCE.init(this);

		DataProviders.from(this).get(CardDataProvider.class).loadConfig(BuildConfig.CONFIG);

		// The facebookconnect module is created first and receives the application itself rather
		// than the wrapped context; the loop below skips its id so its onCreate runs at most once
		// here.
		if (BuildConfig.AVAILABLE_MODULES.contains("com.briterio.facebookconnect")) {
			IModule module = getModuleFeature("com.briterio.facebookconnect", IModule.class);
			if (module != null) {
                module.onCreate(this);
			}
		}

		// Every other available module gets onCreate with the wrapped context, in
		// AVAILABLE_MODULES order; ids with no IModule feature are passed over.
		for (String module : BuildConfig.AVAILABLE_MODULES) {
			if ("com.briterio.facebookconnect".equals(module))
				continue;
			IModule feature = getModuleFeature(module, IModule.class);
			if (feature != null) {
				feature.onCreate(context);
			}
		}

		// Picasso refuses to replace an existing singleton, so this must happen before anything
		// calls Picasso's global accessor.
		Picasso picasso = new Picasso.Builder(this).build();
        Picasso.setSingletonInstance(picasso);
	}

	@Override
	public int getBatteryLevel() {
		// With a null receiver, registerReceiver registers nothing and returns the last sticky
		// ACTION_BATTERY_CHANGED broadcast, which carries the current level and scale.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level == -1 || scale == -1) {
			return -1;
		}

		// Scales to a percentage and truncates: level 7 of scale 8 gives 0.875 * 100 = 87.5,
		// returned as 87; level 45 of scale 100 gives 45.
		return (int) (((float) level / (float) scale) * 100.0f);
	}

	@Override
	protected void onCreateWithUi() {
		super.onCreateWithUi();

		// The launch event is sent only when the level could be read; a -1 result suppresses it.
		int battery = getBatteryLevel();
		if (battery >= 0) {
			Analytics.getAnalytics().trackAppLaunch(BuildConfig.VERSION_NAME, battery);
		}

		// Modules reported disabled by Modules.moduleIsDisabled do not get onCreateWithUi.
		for (String moduleId : BuildConfig.AVAILABLE_MODULES)
		{
			if (Modules.moduleIsDisabled(moduleId)) {
				continue;
			}

			IModule module = getModuleFeature(moduleId, IModule.class);

			if (module != null) {
				module.onCreateWithUi(this);
			}
		}
	}

	@Override
	protected void onAppEnterForeground() {
		// Connectors are told after refresh has started its threads; the foreground event, sent
		// last, passes the battery level even when it is -1.
		super.onAppEnterForeground();

		// refresh(true) does its syncing on background threads, so this returns without waiting
		// for it.
		refresh(true);

        for (DataConnector dataConnector : DataConnectorManager.instance.getDataConnectors()) {
            dataConnector.onAppEnterForeground();
        }

		// Track the battery level
		Analytics.getAnalytics().trackAppForeground(BuildConfig.VERSION_NAME, getBatteryLevel());
	}

	@Override
	protected void onAppLeaveForeground() {
        // Connectors are notified before the background event is tracked and before the analytics
        // environment and the user profile sync are told the app left the foreground.
        super.onAppLeaveForeground();

        for (DataConnector dataConnector : DataConnectorManager.instance.getDataConnectors()) {
            dataConnector.onAppLeaveForeground();
        }

		// Track the battery level
		Analytics.getAnalytics().trackAppBackground(BuildConfig.VERSION_NAME, getBatteryLevel());

        // Notify the analytics environment
        Analytics.getAnalyticsEnvironment().onAppLeaveForeground();

		// Let's try to see if we can sync some unsynced user profile data
		DataProviders.from(this)
				.get(UserProfileProvider.class)
				.syncUserProfile();
	}

	@Override
	public boolean isDebuggable() {
		return BuildConfig.DEBUG;
	}
	@Override public String getSnsApp(){
		return getString(R.string.gcmApplication);
	}
	@Override public String getSnsSenderId(){
		return "YOUR_SNS_SENDER_ID";
	}
	@Override public String getSnsIdentityPoolID(){
		return getString(R.string.sns_identity_pool_id);
	}
	@Override public boolean isBeatswitchApp(){
		// Only the resource side is lowercased before the exact comparison with the fixed owner
		// name.
		String dataOwner 	= getString(R.string.dataOwner).toLowerCase();
		return TextUtils.equals(dataOwner, "beatswitch");
	}

	@Override
	public Class<? extends CoreActivity> getHomeActivityClass() {
		return MainActivity.class;
	}


	@Override
	public void refresh(boolean progress) {
		ServiceProvider.get(LoggingService.class).log("sync start");

		// Make sure the edition is up to date
		EditionDataProvider editionDataProvider = DataProviders.from(this).get(EditionDataProvider.class);

		// Push Notifications
		if (getAmazonSnsManager() != null) {
			// Push registration happens only when an SNS manager is available.
			registerPns();
		}

		// The edition is synced first, and syncData runs on that same thread afterwards, so every
		// data sync starts only once the edition sync call returns; the favorites load below runs
		// on the caller's thread without waiting.
		new Thread(() -> {
			ServiceProvider.get(LoggingService.class).log("syncing edition");
			editionDataProvider.sync();
			ServiceProvider.get(LoggingService.class).log("syncing edition done!");

			syncData(progress, editionDataProvider);
		}).start();
		DataProviders.from(this).get(FavoritesDataProvider.class).loadFavorites();
	}

	private void syncData(boolean progress, EditionDataProvider editionDataProvider) {
		// When hasModule reports selectedition absent, the syncs run whether or not an edition is
		// selected; when it is present, they need a selected edition. With the module lists shown,
		// the first case holds.
		if (!hasModule("com.briterio.selectedition") || editionDataProvider.hasSelectedEdition()) {
			// Each provider syncs on its own thread, so the syncs run concurrently in no fixed
			// order and a slow one does not hold back the others.
			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing artists");
				DataProviders.from(this).get(ArtistDataProvider.class).sync();
				ServiceProvider.get(LoggingService.class).log("syncing artists done!");
			}).start();

			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing cards");
				DataProviders.from(this).get(CardDataProvider.class).sync(progress);
				ServiceProvider.get(LoggingService.class).log("syncing cards done!");
			}).start();

			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing stages");
				DataProviders.from(this).get(StageDataProvider.class).sync();
				ServiceProvider.get(LoggingService.class).log("syncing stages done!");
			}).start();

			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing practical done!");
				DataProviders.from(this).get(PracticalDataProvider.class).sync();
				ServiceProvider.get(LoggingService.class).log("syncing practical done!");
			}).start();

			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing sponsors done!");
				DataProviders.from(this).get(SponsorsDataProvider.class).sync();
				ServiceProvider.get(LoggingService.class).log("syncing sponsors done!");
			}).start();

			// POI and map option syncs share one thread and run one after the other, each only
			// when its module is explicit and enabled.
			new Thread(() -> {
				if (hasModule("com.briterio.explore")) {
					ServiceProvider.get(LoggingService.class).log("syncing pois");
					DataProviders.from(this).get(PoiDataProvider.class).sync();
					ServiceProvider.get(LoggingService.class).log("syncing pois done!");
				}

				if (hasModule("com.briterio.fullmap")) {
					ServiceProvider.get(LoggingService.class).log("syncing fullmap");
					DataProviders.from(this).get(MapOptionsProvider.class).sync();
					ServiceProvider.get(LoggingService.class).log("syncing fullmap done!");
				}
			}).start();

			new Thread(() -> {
				if (hasModule("com.briterio.musicplayer")) {
					ServiceProvider.get(LoggingService.class).log("syncing playlist");
					DataProviders.from(this).get(PlaylistDataProvider.class).sync();
					ServiceProvider.get(LoggingService.class).log("syncing playlist done!");
				}
			}).start();

			new Thread(() -> {
				if (hasModule("com.briterio.ticketscanner")) {
					ServiceProvider.get(LoggingService.class).log("syncing ticket types");
					DataProviders.from(this).get(TicketTypesDataProvider.class).sync();
					ServiceProvider.get(LoggingService.class).log("syncing ticket types done!");
				}
			}).start();

			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing albums");
				DataProviders.from(this).get(AlbumDataProvider.class).sync();
				ServiceProvider.get(LoggingService.class).log("syncing albums done!");
			}).start();

			new Thread(() -> {
				ServiceProvider.get(LoggingService.class).log("syncing regions");
				DataProviders.from(this).get(RegionDataProvider.class).sync();
				ServiceProvider.get(LoggingService.class).log("syncing regions done!");
			}).start();

            // Connectors are asked to sync right after the threads above are started, not after
            // they finish, and on the edition-sync thread.
            for (DataConnector dataConnector : DataConnectorManager.instance.getDataConnectors()) {
                dataConnector.requireSync();
            }
		}

		// Translations are refreshed even when the gate above skipped all data syncs.
		TranslationsOverAirService.INSTANCE.refresh();
	}

	@Override
	public String getGeneratedUUID() {
		// The identifier is created on the first call and stored with apply, so later calls and
		// later launches read the same value; an empty stored string is treated like a missing one
		// and replaced.
		SharedPreferences sp = getSharedPreferences(KEY_UUID, MODE_PRIVATE);
		String uuid = sp.getString(KEY_UUID, null);

		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();

			sp.edit().putString(KEY_UUID, uuid).apply();
		}

		return uuid;
	}

	@Override
	public OkHttpClient.Builder addInterceptors(OkHttpClient.Builder builder) {
		// Builds whose lowercased type name lacks "release" get the network monitor attached to
		// the builder; with BUILD_TYPE "release" this is skipped, and super.addInterceptors runs
		// either way.
		if (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release")) {
			HashMap<String, Object> config = new HashMap<String, Object>();
			config.put("okhttp3builder", builder);

			Dexter.configure("co.selrania.dexter.networkmonitor", config);
			DexterOkHttp3Adapter.monitor(builder);

		}

		return super.addInterceptors(builder);
	}


	/**
	 * Whether the module is explicitly included and not disabled.
	 */
	@Override
	public boolean hasModule(String moduleIdentifier) {
        // Checks EXPLICIT_MODULES, not AVAILABLE_MODULES. For example,
        // "com.briterio.selectedition" is available but not explicit, so this returns false for
        // it.
        return BuildConfig.EXPLICIT_MODULES.contains(moduleIdentifier) && !Modules.moduleIsDisabled(moduleIdentifier);
	}

    @Override
    public String[] getDataConnectors() {
        // With the BuildConfig shown this list is empty.
        return BuildConfig.DATA_CONNECTORS;
    }

    @Override
    public String[] getIdentityProviders() {
        return BuildConfig.IDENTITY_PROVIDERS;
    }

	@Override
	public boolean open(Context context, Uri uri, Bundle extras) {
		// A ContextWrapper that is not an Activity is unwrapped one level, so the Activity and
		// MainActivity checks below see the context it wraps.
		if (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}

		// The URI is passed through TemplateStorage once, and every handler below works on the
		// updated URI.
		uri = TemplateStorage.Companion.sharedInstance(context).updateUri(uri);

		// The base module's navigation manager is asked before any feature module.
		INavigationManager navigationManager = getModuleFeature("com.briterio.base", INavigationManager.class);

		if (navigationManager != null) {
			if (navigationManager.handle(context, uri, extras)) {
				return true;
			}
		}

		// Modules are tried in AVAILABLE_MODULES order, skipping disabled ones; within a module
		// the IModule's fragment wins over its INavigationManager, and the first handler that
		// succeeds ends the search.
		for (String module : BuildConfig.AVAILABLE_MODULES) {
			if (Modules.moduleIsDisabled(module)) {
				continue;
			}

			navigationManager = getModuleFeature(module, INavigationManager.class);
			IModule feature = getModuleFeature(module, IModule.class);

			if (feature != null) {
				CoreFragment fragment = feature.open(context, uri, extras);

				if (fragment != null) {
					// An existing MainActivity shows the fragment directly; otherwise MainActivity
					// is started with the URI as data, and SINGLE_TOP with CLEAR_TOP brings back
					// an existing instance through onNewIntent instead of stacking a new one.
					if (context instanceof MainActivity) {
						((MainActivity) context).open(fragment, uri);

					} else {
						Intent intent = new Intent(context, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Outside an activity (the application's context) the screen needs a task of its own.
						if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(uri);

						context.startActivity(intent);
					}

					return true;
				}
			}

			if (navigationManager != null) {
				if (navigationManager.handle(context, uri, extras)) {
					return true;
				}
			}
		}

        // Data connectors and then identity providers are the last resort; false means nothing
        // claimed the link.
        for (DataConnector dataConnector : DataConnectorManager.Companion.getInstance().getDataConnectors()) {
            if (dataConnector.canHandleDeepLink(context, uri, extras)) {
                return true;
            }
        }

        for (IdentityProvider identityProvider : IdentityProviderManager.Companion.getInstance().getIdentityProviders()) {
            if (identityProvider.canHandleDeepLink(context, uri, extras)) {
                return true;
            }
        }

		return false;
	}

	@Override
	public Intent getIntent(Context context, Uri uri, Bundle extras) {
		if (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}

		// Returns the first non-null Intent from an enabled module's navigation manager, falling
		// back to CoreApp; unlike open, the URI is not passed through TemplateStorage.
		for (String module : BuildConfig.AVAILABLE_MODULES) {
			if (Modules.moduleIsDisabled(module)) {
				continue;
			}

			INavigationManager navigationManager = getModuleFeature(module, INavigationManager.class);

			if (navigationManager != null) {
				Intent intent = navigationManager.getIntent(context, uri, extras);

				if (intent != null) {
					return intent;
				}
			}
		}

		return super.getIntent(context, uri, extras);
	}

	@Override
	public String getApiUrl() {
		return getString(R.string.api_url_v6);
	}

	@Override
	public String getBeatswitchEventId() {
		return getString(R.string.beatswitchEventId);
	}

	@Override
	public String getBeatswitchAccesToken() {
		return "Bearer " + getString(R.string.beatswitchAccessToken);
	}

	@Override
	public String getPelveVikApiKey() {
		String key = getString(R.string.pelveVikKey);
		return TextUtils.isEmpty(key) ? "" : key;
	}

	@Override
	public String getPelveVikApiToken() {
		String key = getString(R.string.pelveVikToken);
		return TextUtils.isEmpty(key) ? "" : key;
	}

	@Override
	public String getPelveVikApiSecret() {
		String key = getString(R.string.pelveVikSecret);
		return TextUtils.isEmpty(key) ? "" : key;
	}

	@Override
	public boolean hasHeatmap() {
		// Exact, case-sensitive match: "true" enables the heatmap, while "True" or "1" do not.
		return "true".equals(getString(R.string.hasHeatmap));
	}

	@Override
	public String getFacebookAppId() {
		return getString(R.string.facebookAppId);
	}

	@Override
	protected void onUpgrade(int oldVersion, int newVersion) {
		super.onUpgrade(oldVersion, newVersion);

		// Metadata is cleared on every version increase, apart from the major-version check below.
		if (oldVersion < newVersion) {
			// Let's clear the "meta" data
			DataProviders.from(this).get(ApiMetadataDataProvider.class).deleteAll();
		}

		SharedPreferences sharedPreferences = getSharedPreferences("app", MODE_PRIVATE);
		// appVersionName is written only when the major version grows, so the old version reported
		// here is the one stored at the last major bump, or "" if none was stored.
		String oldAppVersion = sharedPreferences.getString("appVersionName", "");

		Analytics.getAnalytics().trackAppVersionUpdated(BuildConfig.VERSION_NAME, oldAppVersion);

		int oldMajorVersion = sharedPreferences.getInt("oldMajorVersion", -1);
		int currentMajorVersion;

		try {
			// Takes the text before the first dot: "5.0.1" gives 5; a non-numeric or empty first
			// part throws and falls back to 0.
			currentMajorVersion = Integer.parseInt(BuildConfig.VERSION_NAME.split("\\.")[0]);
		} catch (Exception e) {
			currentMajorVersion = 0;
		}

		// With no stored major version the default -1 is below 5, so the wipe runs; afterwards it
		// runs again only when the leading number grows, e.g. 5 to 6, not 5.0.1 to 5.1.0.
		if (oldMajorVersion < currentMajorVersion) {
			sharedPreferences.edit()
					.putInt("oldMajorVersion", currentMajorVersion)
					.putString("appVersionName", BuildConfig.VERSION_NAME)
					.apply();

			// Let's clear the "meta" data
			DataProviders.from(this).get(ApiMetadataDataProvider.class).deleteAll();

			// Delete all the existing data
			DataProviders.from(this).get(ArtistDataProvider.class).deleteAll();
			DataProviders.from(this).get(PoiDataProvider.class).deleteAll();
			DataProviders.from(this).get(PracticalDataProvider.class).deleteAll();
			DataProviders.from(this).get(CardDataProvider.class).deleteAll();
			DataProviders.from(this).get(TicketTypesDataProvider.class).deleteAll();
		}
	}

	/**
	 * The trackers that take the app's events, configured from the settings (R.string.tealium_*,
	 * R.string.cmcdp_*, R.array.cmcdp_enabled_events).
	 */
	private void addAnalyticsTrackers() {
		// The tracker is configured from string resources and added to Analytics before its
		// language is set to the current locale.
		TealiumAnalytics tealium = new TealiumAnalytics(this, isDebuggable());
		tealium.setConfigProperty("account", getString(R.string.tealium_account));
		tealium.setConfigProperty("profile", getString(R.string.tealium_profile));
		// The resource must name an Environment constant in any case, e.g. "dev" becomes DEV;
		// Enum.valueOf throws for any other text.
		tealium.setConfigProperty("environment", Environment.valueOf(getString(R.string.tealium_environment).toUpperCase(Locale.ROOT)));
		tealium.setConfigProperty("instance", getString(R.string.tealium_instance));
		Analytics.addTracker(tealium);
		tealium.setLanguage(getCurrentLocale());

		CmCdpAnalytics cdp = new CmCdpAnalytics(this, isDebuggable());
		cdp.setConfigProperty(CmCdpAnalytics.PRODUCT_TOKEN, getString(R.string.cmcdp_product_token));
		cdp.setConfigProperty(CmCdpAnalytics.TENANT_ID, getString(R.string.cmcdp_tenant_id));
		// Turning the string array into a HashSet drops duplicate event names.
		cdp.setConfigProperty(CmCdpAnalytics.ENABLED_EVENTS, new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.cmcdp_enabled_events))));
		// Building through addInterceptors gives this client the same interceptors as the app's
		// other clients built that way.
		OkHttpClient.Builder client = addInterceptors(new OkHttpClient.Builder());
		HttpUrl endpoint = HttpUrl.parse(getString(R.string.cmcdp_endpoint));
		// HttpUrl.parse returns null for text that is not an http or https URL, and then no
		// interceptor is added; otherwise each request keeps its path and query.
		if (endpoint != null) {
			// The client's fixed host (api.cm.com) is replaced with the endpoint's.
			client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
					.scheme(endpoint.scheme()).host(endpoint.host()).port(endpoint.port()).build()).build()));
		}
		cdp.setConfigProperty(CmCdpAnalytics.HTTP_CLIENT, client.build());
		Analytics.addTracker(cdp);
	}

	private void setCrashlyticsCustomKeys() {
		CrashLoggingService loggingService = ServiceProvider.get(CrashLoggingService.class);

		loggingService.set("app_version", BuildConfig.VERSION_NAME);

		// Joins flavor and capitalized build type: "prod" and "release" give "prodRelease"; an
		// empty BUILD_TYPE would make substring(0, 1) throw.
		String buildType = BuildConfig.FLAVOR + BuildConfig.BUILD_TYPE.substring(0, 1).toUpperCase()
				+ BuildConfig.BUILD_TYPE.substring(1);
		loggingService.set("build_configuration", buildType);

		loggingService.set("event_route_identifier", getString(R.string.festivalRouteIdentifier));
		loggingService.set("edition_route_identifier", getString(R.string.editionRouteIdentifier));

		String buildInfo = getString(R.string.app_build_info);
		  // Uses the last "(" and last ")": "5.0.1 (a1b2c3)" gives "a1b2c3"; the key stays unset
		  // when either is missing or the ")" comes first.
		  int start = buildInfo.lastIndexOf("(");
		  int end = buildInfo.lastIndexOf(")");

		  if (start != -1 && end != -1 && start < end) {
			  // Text between the last pair of parentheses
			  loggingService.set("git_sha1", buildInfo.substring(start + 1, end));
		  }
	}
}
