/*
 * Builds the profile page for the personal playlist, using a widget supplied by the music player
 * module. When the widget exists, its add button opens the favourites-selection path. Selecting
 * the page sends the bookmarked-performances analytics event.
 */
package com.briterio.profile.view.providers;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.briterio.base.CoreApp;
import com.briterio.base.analytics.Analytics;
import com.briterio.profile.R;

public class PersonalPlaylistViewProvider implements IProfileViewProvider {

    @Override
    public CharSequence getPageTitle(Context context) {
        return context.getString(R.string.favourites_playlist_title);
    }

    @Override
    public View inflate(ViewGroup root) {
        final Context context = root.getContext();

        // A null widget is returned as is, and the button is not wired. The view is not added to
        // root here.
        View view = CoreApp.from(context).getWidget(context, "com.briterio.musicplayer", "favorites", root, null);
        if (view != null) {
            final View buttonAdd = view.findViewById(R.id.btn_add);
            // The widget layout is assumed to contain btn_add; without it this line throws.
            buttonAdd.setOnClickListener(v -> {
                CoreApp app = (CoreApp) context.getApplicationContext();
                Uri uri = app.getUriBuilder()
                        .setPath("selectfavourites")
                        .build();
                app.open(context, uri);
            });
        }

        return view;
    }

    @Override
    public void onPageSelected() {
        Analytics.getAnalytics().trackMyBookmarkedPerformancesView();
    }

    @Override
    public String getPageAnchor(Context context) {
        return "playlist";
    }
}
