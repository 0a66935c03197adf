/*
 * Hosts the Facebook intake screen. It inflates the intake layout and places a new
 * FacebookIntakeFragment in its container, replacing any fragment already there.
 */
package com.briterio.facebookconnect.view

import android.os.Bundle
import com.briterio.base.view.CoreActivity
import com.briterio.facebookconnect.R

class FacebookIntakeActivity : CoreActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fbconnect_intake_activity)

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, FacebookIntakeFragment())
            .commit()
    }
}
