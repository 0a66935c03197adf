/*
 * Lets ProfileFragment build its pages generically. The fragment asks each provider to inflate a
 * view, labels the tab with getPageTitle, and calls onPageSelected when that tab is chosen.
 */
package com.briterio.profile.view.providers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of the profile screen (ProfileFragment): its tab title, its view and what happens when it
 * is shown.
 */
public interface IProfileViewProvider {

    CharSequence getPageTitle(Context context);

    /** Called each time the page is shown. */
    void onPageSelected();

    /**
     * Builds the page inside root; a page may add itself to root or leave that to the caller.
     *
     * @return the page's view, or null when the page has nothing to show
     */
    View inflate(ViewGroup root);

    /** The name of the page in links (the fragment of the profile's URI). */
    String getPageAnchor(Context context);
}
