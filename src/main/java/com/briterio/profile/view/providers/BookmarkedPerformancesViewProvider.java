/*
 * Builds the profile page that lists the user's favourite artists. Inflation wires an add button
 * and a FavoritesView, and an adapter-count listener swaps between the list and an empty-state
 * container. The add button tries a favourites-selection screen and falls back to the lineup. The
 * three fields are set in inflate and are then shared by the click and count listeners.
 */
package com.briterio.profile.view.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.briterio.base.CoreApp;
import com.briterio.base.analytics.Analytics;
import com.briterio.profile.R;
import com.briterio.profile.view.FavoritesView;

public class BookmarkedPerformancesViewProvider implements IProfileViewProvider {

    /**
     * Add button inside the empty state; it is visible only when the selection module is
     * installed.
     */
    private View mBtnEmpty;
    /**
     * The empty container and the favourites list are always toggled as a pair, so exactly one of
     * them is visible.
     */
    private ViewGroup mEmptyContainer;
    private FavoritesView mFavoritesView;



    @Override
    public CharSequence getPageTitle(Context context) {
        return context.getString(R.string.favourites_artists_title);
    }

    @Override
    public View inflate(ViewGroup root) {
        final Context context = root.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.profile_view_myartists, root, false);

        mEmptyContainer = ButterKnife.findById(view, R.id.emptyContainer);
        mFavoritesView = ButterKnife.findById(view, R.id.favorites);

        mBtnEmpty = ButterKnife.findById(view, R.id.btn_add);
        // The click resolves URIs through CoreApp into an Intent, which is null when nothing
        // handles the path. An activity is started only if one of the two paths resolves, so a tap
        // can silently do nothing.
        mBtnEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri selectFavouritesUri = CoreApp.from(context).getUriBuilder().setPath("selectfavourites").build();
                Intent intent = CoreApp.from(context).getIntent(context, selectFavouritesUri);

                // fall back to the lineup when favourites can't be selected directly
                if(intent==null){
                    Uri lineupUri = CoreApp.from(context).getUriBuilder().setPath("lineup").build();
                    intent = CoreApp.from(context).getIntent(context, lineupUri
                    );
                }

                if(intent!=null){
                    context.startActivity(intent);
                }
            }
        });

        // The button is shown only when the favourites-selection module is present; otherwise it
        // is GONE, though its listener stays wired.
        if(CoreApp.from(context).hasModule("com.briterio.selectfavorites")) {
            mBtnEmpty.setVisibility(View.VISIBLE);
        }
        else{
            mBtnEmpty.setVisibility(View.GONE);
        }

        // Keeps visibility in step with later adapter changes; for example, a count dropping from
        // 3 to 0 hides the list and shows the empty container.
        mFavoritesView.setEventListener(new FavoritesView.EventListener() {
            @Override
            public void onAdapterCountChanged(int itemCount) {
                if(itemCount==0) {
                    mEmptyContainer.setVisibility(View.VISIBLE);
                    mFavoritesView.setVisibility(View.GONE);
                }else{
                    mEmptyContainer.setVisibility(View.GONE);
                    mFavoritesView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the initial state. A null adapter counts as non-empty, so the list shows and the
        // empty container stays hidden until the listener reports zero items.
        if(mFavoritesView.getAdapter()!=null && mFavoritesView.getAdapter().getItemCount()==0) {
            mEmptyContainer.setVisibility(View.VISIBLE);
            mFavoritesView.setVisibility(View.GONE);
        }else{
            mEmptyContainer.setVisibility(View.GONE);
            mFavoritesView.setVisibility(View.VISIBLE);
        }

        root.addView(view);
        return view;
    }

    @Override
    public void onPageSelected() {
        Analytics.getAnalytics().trackMyBookmarkedPerformancesView();
    }


    @Override
    public String getPageAnchor(Context context) {
        return "favouriteslist";
    }
}
