/*
 * Declares what a feature module may offer the app: start-up hooks, screens for links, data
 * swapped with other modules, intake pages, preferences and setting rows. Every default offers
 * nothing, so an empty implementation is already a valid module.
 */
package com.briterio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.briterio.base.view.CoreFragment;
import com.briterio.intake.IntakeStep;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A feature module, found by CoreApp as the class {@code <module id>.Module} (public, no-arg). Every
 * member has a default, so a module overrides only what it offers.
 */
public interface IModule {

    /** Once, when the app starts. */
    default void onCreate(Context context) {
    }

    /** Once, when the app's first activity starts. */
    default void onCreateWithUi(Context context) {
    }

    /**
     * @return the fragment that shows the link in the main activity, or null when the module does
     * not handle it
     */
    default CoreFragment open(Context context, Uri uri, Bundle options) {
        return null;
    }

    /** Data that another part of the app hands to this module. */
    default void handleData(Context context, String key, Map<String, ? extends Object> data) {
    }

    /** A value this module gives other modules; null when it has none for the key. */
    default <T> T getData(Context context, String key) {
        // The caller picks T, so the cast is unchecked and a wrong type fails only where the
        // caller uses the value.
        return null;
    }

    /** The intake pages this module wants shown. */
    default List<IntakeStep> getIntakeSteps(Context context) {
        return Collections.emptyList();
    }

    /** The module's own preferences file, named after the module. */
    default SharedPreferences getModuleSharedPrefs(Context context) {
        // The file name is the implementing class's full name, so renaming or moving the class
        // leaves the stored values behind.
        return context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    /** The module's items on the settings screen, or null. */
    default List<SettingItem> getSettingItems(Context context) {
        // Unlike the intake steps, the default here is null, not an empty list.
        return null;
    }
}
