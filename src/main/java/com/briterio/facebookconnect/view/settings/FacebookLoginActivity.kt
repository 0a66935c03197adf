/*
 * Has no screen of its own: onCreate runs the sign-in for the SDK's application id, sets the
 * result and finishes at once.
 */
package com.briterio.facebookconnect.view.settings

import android.app.Activity
import android.os.Bundle
import com.briterio.base.view.CoreActivity
import com.briterio.stubs.FacebookLoginStandIn
import com.facebook.FacebookSdk

/**
 * Runs the Facebook sign-in for the app's Facebook app id and ends with RESULT_OK when a token came
 * back, else RESULT_CANCELED.
 */
class FacebookLoginActivity : CoreActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = FacebookLoginStandIn.logIn(this, FacebookSdk.getApplicationId())
        // The result is set before finish so that the caller receives it. A null token gives
        // RESULT_CANCELED.
        setResult(if (token != null) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }
}
