// Stand-in for Google Play services' instance ID, which issues the push token that Firebase Cloud
// Messaging hands out (FirebaseMessaging.getToken) and which is absent here. It plugs in where FCM
// asks for one, as a Firebase component (the manifest's ComponentDiscoveryService lists its
// Registrar): a token per installation, kept in preferences until it is deleted or replaced.
// FcmStandIn (stubs/server) replaces it and hands the new token to the app's messaging service.
package com.briterio.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PlayServicesInstanceId implements FirebaseInstanceIdInternal {

    private final SharedPreferences prefs;

    public PlayServicesInstanceId(Context context) {
        prefs = context.getSharedPreferences("PlayServicesInstanceId", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    @Override
    public synchronized String getToken() {
        String token = prefs.getString("token", null);
        return token != null ? token : replaceToken();
    }

    @NonNull
    @Override
    public Task<String> getTokenTask() {
        // The task is already complete with a locally made token. Play services would fetch the
        // token over the network.
        return Tasks.forResult(getToken());
    }

    @Override
    public synchronized void deleteToken(@NonNull String senderId, @NonNull String scope) {
        prefs.edit().remove("token").commit();
    }

    /** FCM tells the app of a new token through its messaging service, as FcmStandIn does here. */
    @Override
    public void addNewTokenListener(NewTokenListener listener) {
    }

    /** Issues a new token for this installation in place of the current one. */
    public synchronized String replaceToken() {
        String token = getId() + ":" + UUID.randomUUID();
        prefs.edit().putString("token", token).commit();
        return token;
    }

    public static final class Registrar implements ComponentRegistrar {
        @Override
        public List<Component<?>> getComponents() {
            return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                    .add(Dependency.required(FirebaseApp.class))
                    .factory(c -> new PlayServicesInstanceId(c.get(FirebaseApp.class).getApplicationContext()))
                    .build());
        }
    }
}
