/*
 * Builds the SNS manager the way the app does and runs it against SnsServer, with FcmStandIn
 * producing tokens and message deliveries. setUp starts the server and routes crash-logged
 * exceptions into logged. It initialises MSCore before building the manager, sets the extra fields
 * that become endpoint user data, and registers PnsMessagingService as the path for tokens and
 * messages. The tests cover endpoint creation and topic subscriptions, token refresh, recreation
 * of a deleted endpoint, and delivery to message listeners.
 */
package co.selrania.android.mssns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import co.selrania.android.mobileservices.core.MSCore;
import co.selrania.android.mobileservices.pushes.MSPushes;
import co.selrania.android.mssns.clients.IAmazonSnsManager;
import co.selrania.android.pnssdk.PnsListener;
import co.selrania.android.pnssdk.PnsMessage;
import co.selrania.android.pnssdk.msfcm.PnsMessagingService;
import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService;

import com.amazonaws.regions.Regions;
import com.briterio.run.AppWait;
import com.briterio.stubs.FcmStandIn;
import com.briterio.stubs.SnsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SNS client as the app builds it, against the SNS stand-in, with pushes delivered as FCM does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SNS client alone, without the app's own registration
public class AmazonSnsManagerTest {
    private static final String EDITION_TOPIC = "arn:aws:sns:eu-west-1:000000000000:edition-2025";
    private static final String OLD_TOPIC = "arn:aws:sns:eu-west-1:000000000000:edition-2024";

    /**
     * Collects every Throwable passed to the registered CrashLoggingService, so a test can assert
     * that nothing was reported.
     */
    private final List<Throwable> logged = new ArrayList<>();
    private Context app;
    private SnsServer sns;
    private IAmazonSnsManager manager;

    @Before
    public void setUp() throws Exception {
        sns = SnsServer.start();
        app = ApplicationProvider.getApplicationContext();
        // Registered before the manager is built, so any exception the manager reports during a
        // test ends up in logged.
        ServiceProvider.register(CrashLoggingService.class, new CrashLoggingService() {
            public void start() {
            }

            public void set(String key, String value) {
            }

            public void logException(Throwable throwable) {
                logged.add(throwable);
            }

            public void log(String message) {
            }
        });
        // MSCore is initialised before the builder runs.
        MSCore.init(app);
        manager = new AmazonSnsManager.Builder()
                .withContext(app)
                .forAppId("arn:aws:sns:eu-west-1:000000000000:app/GCM/festival")
                .forIdentityPoolId("eu-west-1:00000000-0000-0000-0000-000000000000")
                .forSenderId("000000000000")
                .forRegion(Regions.EU_WEST_1)
                .build();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("edition_identifier", "edition-2025");
        fields.put("app_user_id", "user-1");
        // These fields show up in the endpoint's CustomUserData JSON, which the first test checks.
        manager.updateExtraFields(fields);
        // The token and message tests rely on this service to pass FcmStandIn's new tokens and
        // deliveries on to the manager.
        MSPushes.registerAppMessagingService(new PnsMessagingService());
    }

    @Test
    public void registeringCreatesTheEndpointAndKeepsOnlyTheWantedTopic() throws Exception {
        // The first subscribe also creates the platform endpoint, whose ARN is read right after.
        String oldSubscription = manager.subscribe(OLD_TOPIC);
        String arn = manager.getPlatformEndpointArn();
        Map<String, String> endpoint = sns.endpoint(arn);
        assertEquals(manager.getToken(app), endpoint.get("Token"));
        assertEquals("true", endpoint.get("Enabled"));
        JSONObject userData = new JSONObject(endpoint.get("CustomUserData"));
        assertEquals("edition-2025", userData.getString("edition_identifier"));
        assertEquals("user-1", userData.getString("app_user_id"));

        // unsubscribeSingle reports the removal with true. The next subscribe reuses the same
        // endpoint ARN, so the endpoint ends up with exactly the wanted topic.
        assertTrue(manager.unsubscribeSingle(oldSubscription));
        String subscription = manager.subscribe(EDITION_TOPIC);
        assertEquals(arn, manager.getPlatformEndpointArn());
        assertEquals(Collections.singletonList(EDITION_TOPIC), sns.topicsOf(arn));
        // This comparison relies on Subscription equality by subscription ARN and topic ARN.
        assertEquals(Collections.singletonList(new AmazonSnsManager.Subscription(subscription, EDITION_TOPIC)),
                manager.listSubscriptions());
        // The empty list shows that nothing went through logException during the whole flow.
        assertEquals(Collections.emptyList(), logged);
    }

    @Test
    public void aNewTokenReachesTheEndpoint() throws Exception {
        manager.subscribe(EDITION_TOPIC);
        String arn = manager.getPlatformEndpointArn();
        String token = FcmStandIn.newToken(app);
        // Just after the new token, the endpoint still holds the old one. The update reaches SNS
        // asynchronously, so the test polls for up to 5000 ms.
        assertNotEquals(token, sns.endpoint(arn).get("Token"));
        AppWait.until(() -> token.equals(sns.endpoint(arn).get("Token")), 5000);
    }

    @Test
    public void anEndpointGoneFromSnsIsCreatedAfreshAtTheNextSubscribe() throws Exception {
        manager.subscribe(EDITION_TOPIC);
        String gone = manager.getPlatformEndpointArn();
        // The endpoint is deleted directly in SNS. Only after a token change does the manager's
        // ARN become null, which the wait detects within 5000 ms.
        assertTrue(manager.deletePlatformEndpoint(gone));
        FcmStandIn.newToken(app);
        AppWait.until(() -> manager.getPlatformEndpointArn() == null, 5000);

        // With no ARN held, subscribe creates a new endpoint with a different ARN, subscribed only
        // to the edition topic.
        manager.subscribe(EDITION_TOPIC);
        String arn = manager.getPlatformEndpointArn();
        assertNotEquals(gone, arn);
        assertEquals(Collections.singletonList(EDITION_TOPIC), sns.topicsOf(arn));
    }

    @Test
    public void aDeliveredMessageReachesThePushListeners() {
        List<Map<String, String>> received = new ArrayList<>();
        manager.addPnsMessageListener(new PnsListener() {
            public void onTokenChanged(String token) {
            }

            public void onMessageReceived(PnsMessage message) {
                received.add(message.getMap());
            }
        });
        Map<String, String> data = new HashMap<>();
        data.put("title", "Doors open");
        data.put("message", "Gates open at noon");
        // deliver reports success with true. received is checked right after without waiting, so
        // the listener has already run by the time deliver returns.
        assertTrue(FcmStandIn.deliver(app, data));
        assertEquals(1, received.size());
        assertEquals("Doors open", received.get(0).get("title"));
        assertEquals("Gates open at noon", received.get(0).get("message"));
    }
}
