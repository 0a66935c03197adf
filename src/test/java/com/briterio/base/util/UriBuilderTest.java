/*
 * Checks that UriBuilder, given the scheme, makes the first path segment the link's host and
 * percent-encodes query values, which Uri decodes again on read.
 */
package com.briterio.base.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Application replaces the app's own, so none of the app's start-up work runs here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriBuilderTest {

    @Test
    public void buildsAnAppLinkWhoseHostIsTheModuleAndWhoseParamsAreEncoded() {
        Uri uri = new UriBuilder("briterio").setPath("/artists/12").setParam("tracking", "lineup").setParam("nav_title", "Line-up & more").build();

        // The space becomes %20 and the ampersand %26, so the value cannot split into a second
        // parameter.
        assertEquals("briterio://artists/12?tracking=lineup&nav_title=Line-up%20%26%20more", uri.toString());
        assertEquals("artists", uri.getHost());
        assertEquals("/12", uri.getPath());
        assertEquals("Line-up & more", uri.getQueryParameter("nav_title"));
    }
}
