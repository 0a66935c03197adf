/*
 * Keeps the enabled module ids in a static list filled from the build's list, and answers whether
 * a module id, or a menu item's module, is disabled.
 */
package com.briterio.base;

import com.briterio.BuildConfig;
import com.briterio.edition.model.database.entity.EditionMenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The module ids that this build enables: the modules it holds (BuildConfig.AVAILABLE_MODULES). A
 * module outside them is disabled, and so is an edition menu item that leads to one.
 */
public final class Modules {

    /** Filled by {@link #initialize()}, in the build's order. */
    public static final List<String> ENABLED_MODULES = new CopyOnWriteArrayList<>();

    private Modules() {
    }

    public static void initialize() {
        // Cleared first, so calling initialize again does not add the ids twice.
        ENABLED_MODULES.clear();
        ENABLED_MODULES.addAll(BuildConfig.AVAILABLE_MODULES);
    }

    public static boolean moduleIsDisabled(String module) {
        // Before initialize runs the list is empty, so every module counts as disabled.
        return !ENABLED_MODULES.contains(module);
    }

    /** A menu item that names no module (a web link, say) is never disabled. */
    public static boolean moduleIsDisabled(EditionMenuItem item) {
        return item.getModule() != null && moduleIsDisabled(item.getModule());
    }
}
