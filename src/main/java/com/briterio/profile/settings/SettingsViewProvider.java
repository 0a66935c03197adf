/*
 * Supplies the profile screen's settings page: a fixed title and anchor, no action on selection,
 * and a layout whose services container is handed to the application object to hold a widget for
 * the named module and key.
 */
package com.briterio.profile.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.briterio.base.CoreApp;
import com.briterio.profile.R;
import com.briterio.profile.view.providers.IProfileViewProvider;

public class SettingsViewProvider implements IProfileViewProvider{


    @Override
    public CharSequence getPageTitle(Context context) {
        return context.getString(R.string.settings_title);
    }

    @Override
    public void onPageSelected() {
        // do nothing
    }

    @Override
    public View inflate(ViewGroup root) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        // Inflated with attachToRoot false so the inflated view itself is returned; it is added to
        // root explicitly at the end, after the widget request.
        View view = inflater.inflate(R.layout.profile_view_settings, root, false);

        // The container is passed to the application's getWidget as the parent, and whatever that
        // call returns is ignored.
        ViewGroup container = ButterKnife.findById(view, R.id.services_container);
        ((CoreApp) root.getContext().getApplicationContext())
                .getWidget(root.getContext(), "com.briterio.facebookconnect", "featuretoggle", container, null);

        root.addView(view);
        return view;
    }

    @Override
    public String getPageAnchor(Context context) {
        return "settings";
    }
}
