/*
 * Caches one DataProviders per application context and, inside it, one provider per class. from
 * converts any context to the application context. get builds a missing provider by reflection,
 * stores it, then calls its onCreate.
 */
package com.briterio.base.model.provider;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's data providers: one instance of each class, made on the first {@link #get} and given
 * the application context through {@link DataProvider#onCreate} once.
 */
public final class DataProviders {

    /**
     * Guarded by its own monitor in from, apart from the per-instance lock that get takes.
     */
    private static final Map<Context, DataProviders> sInstances = new WeakHashMap<>();

    private final Context mContext;
    private final Map<Class<?>, Object> mProviders = new HashMap<>();

    private DataProviders(Context context) {
        mContext = context;
    }

    public static DataProviders from(Context context) {
        Context app = context.getApplicationContext();
        synchronized (sInstances) {
            DataProviders providers = sInstances.get(app);
            if (providers == null) {
                providers = new DataProviders(app);
                sInstances.put(app, providers);
            }
            return providers;
        }
    }

    public static DataProviders from(Fragment fragment) {
        return from(fragment.requireContext());
    }

    /**
     * The class needs a no-argument constructor that reflection can reach; otherwise the call
     * throws IllegalArgumentException. The lock is reentrant, so an onCreate that calls get on the
     * same instance does not deadlock.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> providerClass) {
        Object provider = mProviders.get(providerClass);
        if (provider == null) {
            try {
                provider = providerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot make " + providerClass, e);
            }
            // Kept before onCreate, so that providers that ask for each other in onCreate get one instance.
            mProviders.put(providerClass, provider);
            ((DataProvider) provider).onCreate(mContext);
        }
        return (T) provider;
    }
}
