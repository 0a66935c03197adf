/*
 * Stand-in for Firebase Cloud Messaging's delivery to the device, which can't be had here: it hands a push
 * message, or a new push token, to the app's messaging service the way FCM does, as the intent that the
 * service handles. FCM delivers only to an enabled service of the app that handles
 * com.google.firebase.MESSAGING_EVENT (the app enables its own when it registers it); under Robolectric the
 * service is created on the calling (main) thread and handed the intent on a worker thread, as FCM's service
 * handles its intents off the main thread; the stand-in returns once the service has handled it. The token
 * comes from the Firebase app's PlayServicesInstanceId (stubs/android), which FirebaseMessaging.getToken also
 * reads.
 */
package com.briterio.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;

public final class FcmStandIn {
    private FcmStandIn() {
    }

    /** Delivers a data message; false when the app has no enabled messaging service to take it. */
    public static boolean deliver(Context context, Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> entry : data.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
        intent.putExtra("google.message_id", "0:" + UUID.randomUUID());
        intent.putExtra("from", context.getString(context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName())));
        return hand(context, intent);
    }

    /** Issues a new push token for this installation and tells the app's messaging service of it. */
    public static String newToken(Context context) {
        String token = ((PlayServicesInstanceId) FirebaseApp.getInstance().get(FirebaseInstanceIdInternal.class)).replaceToken();
        hand(context, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        return token;
    }

    @SuppressWarnings("unchecked")
    private static boolean hand(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        if (services.isEmpty()) return false;
        try {
            Class<? extends FirebaseMessagingService> type = (Class<? extends FirebaseMessagingService>)
                    Class.forName(services.get(0).serviceInfo.name);
            // The intent goes straight to the service, skipping the broadcast receiver that takes
            // FCM's intents on a device.
            FirebaseMessagingService service = Robolectric.buildService(type).create().get();
            Thread worker = new Thread(() -> service.handleIntent(intent), "Firebase-Messaging-Intent-Handle");
            worker.start();
            worker.join();
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
