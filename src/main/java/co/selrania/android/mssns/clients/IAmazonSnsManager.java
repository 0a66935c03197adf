/*
 * The base of the SNS push managers. Subclasses make the SNS calls through buildSnsClient, while
 * this class keeps the shared state in one private preferences file and reacts to push events. A
 * token change from MSPushes, or a call to updateExtraFields, starts refreshTokenInternal on a
 * fresh thread. Subscriptions are stored as one JSON object mapping subscription ARN to topic, and
 * the code reads and rewrites that object whole.
 */
package co.selrania.android.mssns.clients;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.sns.AmazonSNSClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import co.selrania.android.mobileservices.pushes.MSPushes;
import co.selrania.android.mssns.AmazonSnsManager;
import co.selrania.android.pnssdk.PnsListener;
import co.selrania.android.pnssdk.PnsMessage;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Amazon SNS push registration: the platform endpoint, the topic subscriptions and the endpoint's
 * user data are kept in preferences; the clients for each host's services implement the SNS calls.
 * The SNS client signs in through Cognito (the identity pool). The string resource
 * {@code sns_endpoint}, when set, points the SNS and Cognito clients at another host.
 */
public abstract class IAmazonSnsManager {

    /**
     * loadPref and storePref read and write only this file.
     */
    private static final String PREFS = "Sns";
    private static final String PREF_SUBSCRIPTIONS = "Subscriptions";
    /**
     * Holds the JSON text of the last fields given to updateExtraFields.
     */
    private static final String PREF_USERDATA = "Sns.Platform.Userdata";

    /**
     * Not final, because updateExtraFields replaces the whole map; it may also be null from the
     * constructor.
     */
    protected HashMap<String, String> mExtraFields;
    protected final String mAppId;
    protected final Regions mRegions;
    protected final String mIdentityPoolId;
    protected final String mSenderId;
    protected final Context mContext;
    /**
     * Set on every token change just before refreshTokenInternal starts; nothing in this class
     * clears it.
     */
    protected boolean mForceRefresh;

    public IAmazonSnsManager(@Nullable HashMap<String, String> extraFields, String appId, Regions regions,
                             String identityPoolId, String senderId, Context context) {
        mExtraFields = extraFields;
        mAppId = appId;
        mRegions = regions;
        mIdentityPoolId = identityPoolId;
        mSenderId = senderId;
        // The application context is kept so the manager does not hold an activity alive.
        mContext = context.getApplicationContext();
        // A new push token goes to the platform endpoint.
        MSPushes.addListener(new PnsListener() {
            @Override
            public void onTokenChanged(@Nullable String token) {
                mForceRefresh = true;
                refreshToken();
            }

            @Override
            public void onMessageReceived(@NonNull PnsMessage pnsMessage) {
            }
        });
    }

    public abstract String subscribe(String topic);

    public abstract boolean unsubscribeSingle(String subscriptionArn);

    public abstract String subscribePlatform(String platformArn, String topic);

    public abstract boolean deletePlatformEndpoint(@Nullable String customEndpoint);

    protected abstract void refreshTokenInternal();

    public void addPnsMessageListener(PnsListener listener) {
        MSPushes.addListener(listener);
    }

    /**
     * The fields are sent as the endpoint's user data; a change reaches the endpoint at the next
     * token refresh, which starts here.
     */
    public void updateExtraFields(HashMap<String, String> extraFields) {
        mExtraFields = extraFields;
        // The fields are stored before the refresh starts, so refreshTokenInternal can read them
        // from preferences.
        storePref(PREF_USERDATA, toJson(extraFields).toString());
        refreshToken();
    }

    public String getPlatformEndpointArn() {
        // Read from this class's preferences; it is null until a value is stored under that key.
        return loadPref("Platform.ARN");
    }

    /** The push token; blocks until the host gives it. */
    @Nullable
    public String getToken(Context context) {
        try {
            // runBlocking parks the calling thread until Firebase answers, so this belongs off the
            // main thread; the context is passed on, but getInstanceId does not use it.
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> MSPushes.getInstanceId(context).getToken(continuation));
        } catch (InterruptedException e) {
            // An interrupt while waiting counts as no token.
            return null;
        }
    }

    public List<AmazonSnsManager.Subscription> listSubscriptions() {
        List<AmazonSnsManager.Subscription> list = new ArrayList<>();
        // Example: stored {"arn:a":"news"} yields one Subscription with subscriptionArn arn:a and
        // topicArn news. Missing or unreadable JSON yields an empty list.
        JSONObject subscriptions = storedSubscriptions();
        for (Iterator<String> it = subscriptions.keys(); it.hasNext(); ) {
            String arn = it.next();
            list.add(new AmazonSnsManager.Subscription(arn, subscriptions.optString(arn)));
        }
        return list;
    }

    protected void addSubscription(String subscriptionArn, String topic) {
        JSONObject subscriptions = storedSubscriptions();
        try {
            // The object is keyed by subscription ARN, so storing an ARN again replaces its topic
            // instead of adding a second entry.
            subscriptions.put(subscriptionArn, topic);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        storePref(PREF_SUBSCRIPTIONS, subscriptions.toString());
    }

    protected void deleteStoredSubscription(String subscriptionArn) {
        JSONObject subscriptions = storedSubscriptions();
        subscriptions.remove(subscriptionArn);
        storePref(PREF_SUBSCRIPTIONS, subscriptions.toString());
    }

    protected void deleteAllStoredSubscriptions() {
        // This removes the key, so storedSubscriptions falls back to an empty object.
        storePref(PREF_SUBSCRIPTIONS, null);
    }

    @Nullable
    protected String loadPref(String key) {
        return prefs().getString(key, null);
    }

    /** A null value removes the key. */
    protected void storePref(String key, @Nullable String value) {
        if (value == null) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    protected AmazonSNSClient buildSnsClient() {
        String endpoint = snsEndpoint();
        // The Cognito client signs with anonymous credentials; the caching provider then uses it
        // to get the SNS client's credentials from the identity pool.
        AmazonCognitoIdentityClient cognito = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
        cognito.setRegion(Region.getRegion(mRegions));
        if (endpoint != null) {
            // setEndpoint comes after setRegion, so the configured host replaces the region's
            // default endpoint.
            cognito.setEndpoint(endpoint);
        }
        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                mContext, null, mIdentityPoolId, null, null, cognito, null);
        AmazonSNSClient client = new AmazonSNSClient(credentials);
        client.setRegion(Region.getRegion(mRegions));
        if (endpoint != null) {
            client.setEndpoint(endpoint);
        }
        return client;
    }

    private void refreshToken() {
        // Each call starts a new thread, so the SNS network calls never run on the calling thread.
        new Thread(this::refreshTokenInternal).start();
    }

    @Nullable
    private String snsEndpoint() {
        // getIdentifier returns 0 when the app defines no such string. An empty value is treated
        // the same way, and both leave the clients on the region's endpoints.
        int id = mContext.getResources().getIdentifier("sns_endpoint", "string", mContext.getPackageName());
        String endpoint = id == 0 ? null : mContext.getString(id);
        return endpoint == null || endpoint.isEmpty() ? null : endpoint;
    }

    private JSONObject storedSubscriptions() {
        String json = loadPref(PREF_SUBSCRIPTIONS);
        try {
            // Corrupt JSON is read as empty, so the next addSubscription overwrites it with a
            // single entry.
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // Built as the endpoint's CustomUserData is, so the two compare equal.
    private static JSONObject toJson(HashMap<String, String> fields) {
        JSONObject json = new JSONObject();
        for (String key : fields.keySet()) {
            try {
                // JSONObject.put with a null value removes the key, so a field mapped to null is
                // left out.
                json.put(key, fields.get(key));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json;
    }

    private SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this app.
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
