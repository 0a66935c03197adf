/*
 * Builds the profile page of bookmarked places. The page body is a widget from the explore module,
 * and its add button is wired to open the places list. Selecting the page records an analytics
 * view.
 */
package com.briterio.profile.view.providers;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briterio.base.CoreApp;
import com.briterio.base.analytics.Analytics;
import com.briterio.profile.R;
import com.briterio.profile.view.FavoritesView;

public class BookmarkedPoisViewProvider implements IProfileViewProvider {

    private TextView txtEmpty;
    private FavoritesView favoritesView;


    @Override
    public CharSequence getPageTitle(Context context) {
        return context.getString(R.string.favourites_pois_title);
    }

    @Override
    public View inflate(ViewGroup root) {
        final Context context = root.getContext();

        // The widget may be null, in which case the method returns null and no button is wired.
        // Unlike the other providers, nothing here adds the view to root.
        View view = CoreApp.from(context).getWidget(context, "com.briterio.explore", "favoritepois", root, null);
        if (view != null) {
            // The widget layout must contain btn_add; if it does not, findViewById yields null and
            // the next call throws.
            final View btnEmpty = view.findViewById(R.id.btn_add);
            btnEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CoreApp app = (CoreApp) context.getApplicationContext();
                    Uri uri = app.getUriBuilder()
                            .setPath("pois")
                            .build();

                    // Navigation goes through app.open with the pois path rather than building and
                    // starting an Intent here.
                    app.open(context, uri);
                }
            });
        }

        return view;
    }

    @Override
    public void onPageSelected() {
        Analytics.getAnalytics().trackMyBookmarkedPoisView();
    }

    @Override
    public String getPageAnchor(Context context) {
        return "places";
    }
}
