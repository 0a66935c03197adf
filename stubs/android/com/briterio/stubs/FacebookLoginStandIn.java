/*
 * Stand-in for the Facebook Login service (a sign-in service, not rebuilt here; only the served
 * facebook-core SDK is in the build). It holds no account, so every sign-in ends without a token.
 */
package com.briterio.stubs;

import android.app.Activity;

public final class FacebookLoginStandIn {

    private FacebookLoginStandIn() {
    }

    /** Signs in for the app id; the access token, or null when the user is not signed in. */
    public static String logIn(Activity activity, String applicationId) {
        return null;
    }
}
