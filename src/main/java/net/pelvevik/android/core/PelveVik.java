/*
 * Holds the single running instance in a volatile static field that workers and the service read.
 * start creates and starts a Core under the class lock; stop clears the field and then stops that
 * Core. Outcomes reach the app through the configuration's status callback.
 */
package net.pelvevik.android.core;

import android.content.Context;

/**
 * The SDK's entry point: one running instance at a time, from start until stop.
 */
public final class PelveVik {
    private static volatile PelveVik instance;

    private final Core core;

    private PelveVik(Core core) {
        this.core = core;
    }

    public static PelveVik getInstance() {
        return instance;
    }

    // The app calls this at launch and again once location permission is granted: a running SDK stays as it is.
    public static synchronized void start(Context context, Configuration configuration) {
        if (instance != null) {
            return;
        }
        StatusCallback callback = configuration.getStatusCallback();
        Core core = null;
        try {
            core = new Core(context.getApplicationContext(), configuration);
            // Published before core.start runs, so the service and workers it starts already find
            // the instance.
            instance = new PelveVik(core);
            core.start();
        } catch (RuntimeException e) {
            // A failed start leaves no instance, so a later call can try again; a constructor
            // failure leaves core null with nothing to stop.
            instance = null;
            if (core != null) {
                core.stop();
            }
            if (callback != null) {
                callback.onStartUpFailure(e.toString());
            }
            return;
        }
        if (callback != null) {
            callback.onStartUpSuccess();
        }
    }

    public Core getCore() {
        return core;
    }

    public void setAlias(String key, String value) {
        if (value != null) {
            core.setAlias(key, value);
        }
    }

    // Stops measuring, the service and all periodic work; workers and a restarted service find no instance.
    public void stop() {
        synchronized (PelveVik.class) {
            // Clears the field only if it still holds this object, so stopping an old instance
            // keeps a newer one running.
            if (instance == this) {
                instance = null;
            }
        }
        core.stop();
    }
}
