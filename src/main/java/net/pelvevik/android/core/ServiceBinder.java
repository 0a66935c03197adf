package net.pelvevik.android.core;

import android.os.Binder;

/**
 * Binder that gives clients direct access to the {@link PelveVikService}.
 */
public final class ServiceBinder extends Binder {
    final PelveVikService service;

    PelveVikService getService() {
        return service;
    }

    public ServiceBinder(PelveVikService pelveVikService) {
        this.service = pelveVikService;
    }
}
