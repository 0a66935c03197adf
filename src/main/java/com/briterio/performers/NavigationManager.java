/*
 * Turns an artist link into an intent for ArtistDetailActivity and starts it. handle asks
 * getIntent for the intent, so both accept and reject the same links. getIntent reads only the
 * host, the first path segment and three query parameters, and handle adds a task flag when needed
 * before starting the activity.
 */
package com.briterio.performers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.briterio.base.INavigationManager;
import com.briterio.performers.presentation.ArtistDetailActivity;

import java.util.List;

/**
 * Opens the artist page for "artists/&lt;artist id&gt;" links, with the link's "tracking",
 * "tracking.id" and "autoplay" parameters as extras. Any other link returns false (or a null
 * intent).
 */
public class NavigationManager implements INavigationManager {

    @Override
    public boolean handle(Context context, Uri uri, Bundle bundle, View... sharedView) {
        // A null intent means the link is not an artist link, and returning false lets the caller
        // try other handling.
        Intent intent = getIntent(context, uri, bundle);
        if (intent == null) {
            return false;
        }
        // Outside an activity the artist page needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The bundle goes in as the activity's start options; getIntent does not read it.
        context.startActivity(intent, bundle);
        return true;
    }

    @Override
    public Intent getIntent(Context context, Uri uri, Bundle bundle) {
        List<String> segments = uri.getPathSegments();
        // For a link with host "artists" and path "/42", segments is ["42"] and "42" becomes the
        // artistId extra; any further segments are ignored.
        if (!"artists".equals(uri.getHost()) || segments.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(context, ArtistDetailActivity.class);
        intent.putExtra("artistId", segments.get(0));
        intent.putExtra("tracking", uri.getQueryParameter("tracking"));
        // The same constant names both the query parameter read and the extra written.
        intent.putExtra(ArtistDetailActivity.ARG_PERF_ID, uri.getQueryParameter(ArtistDetailActivity.ARG_PERF_ID));
        // A missing parameter gives false; as Android parses it, "false" or "0" also gives false
        // and any other value gives true.
        intent.putExtra("autoplay", uri.getBooleanQueryParameter("autoplay", false));
        return intent;
    }
}
