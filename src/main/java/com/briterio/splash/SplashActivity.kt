/*
 * Shows a splash screen for three seconds, then opens either the intake screen or the app's home
 * activity, passing on the launch intent's extras and link data. The branded image is a file for
 * the current edition, found through the edition's or the parent edition's splash URL. Edition
 * updates that arrive while the activity is started retry the load until one succeeds. onStart
 * subscribes and starts the timer, and onStop undoes both, so the full three seconds begin again
 * when the activity returns.
 */
package com.briterio.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.widget.AppCompatImageView
import co.selrania.android.application.util.ScreenUtils
import com.briterio.R
import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreActivity
import com.briterio.edition.model.database.entity.getSplashBgFile
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.intake.view.IntakeActivity
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class SplashActivity : CoreActivity() {

    /**
     * Set only when Picasso reports success. Once set, later update broadcasts no longer reload
     * the image.
     */
    private var brandedSplashShown = false

    private val dataProvider: EditionDataProvider by lazy {
        DataProviders.from(this).get(EditionDataProvider::class.java)
    }
    /**
     * The interval equals the total time, so onTick is empty and only onFinish matters.
     */
    private val timer = object : CountDownTimer(3000, 3000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            startNextActivity()
        }
    }
    private val editionUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!brandedSplashShown) {
                loadBrandedSplashImage()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash_activity)

        loadBrandedSplashImage()
    }

    override fun onStart() {
        super.onStart()

        dataProvider.subscribe(editionUpdateReceiver)
        timer.start()
    }

    override fun onStop() {
        super.onStop()

        dataProvider.unsubscribe(editionUpdateReceiver)
        timer.cancel()
    }

    private fun loadBrandedSplashImage() {
        val edition = dataProvider.edition
        val parentEdition = dataProvider.parentEdition

        val width = ScreenUtils.getWidthPx(this)
        // The screen width in pixels selects the URL. The parent edition's image is used only when
        // the edition yields no URL.
        val url = edition?.splash_image?.getUrl(width) ?: parentEdition?.splash_image?.getUrl(width)
        // Without an edition no file is looked up, so the bundled drawable is shown even if the
        // parent edition has a URL.
        val file = edition?.let { getSplashBgFile(it, this, url) }
        val imageView = findViewById<AppCompatImageView>(R.id.imgSplash)

        // A missing file falls back to the bundled bg_splash drawable. A Picasso load error
        // changes nothing and leaves brandedSplashShown false, so the next update retries.
        if (file != null && file.exists()) {
            Picasso.get().load(file).noFade().into(imageView, object : Callback {
                override fun onSuccess() {
                    brandedSplashShown = true

                    // The image fades in from transparent over 400 ms once Picasso has set it.
                    imageView.alpha = 0F
                    imageView.animate().setDuration(400).alpha(1F).start()

                }

                override fun onError(e: Exception) {}
            })
        } else {
            imageView.setImageResource(R.drawable.bg_splash)
        }
    }

    private fun CountDownTimer.restart() {
        cancel()
        start()
    }

    private fun startNextActivity() {
        // The intake path forwards the launch intent's data and extras unchanged.
        if (IntakeActivity.shouldShowIntake(this)) {

            val nextActivity = Intent(this, IntakeActivity::class.java)
            nextActivity.data = intent.data
            nextActivity.putExtras(intent)
            startActivity(nextActivity)
            finish()
        } else {

            val nextActivity = Intent(this, CoreApp.from(this).homeActivityClass)
            nextActivity.putExtras(this.intent)

            val dynamicLinks = Firebase.dynamicLinks
            // The home path waits for the dynamic-link lookup. On success or failure it starts the
            // home activity and finishes this one. On failure it falls back to the launch intent's
            // data.
            dynamicLinks.getDynamicLink(intent)
                    .addOnSuccessListener { pendingDynamicLinkData ->
                        // Prefer the embedded app_url, then the link itself, then the launch intent's data
                        var uri = pendingDynamicLinkData?.link?.getQueryParameter("app_url")?.let { Uri.parse(it) }
                        if (uri == null) {
                            uri = pendingDynamicLinkData?.link ?: intent.data
                        }
                        nextActivity.data = uri

                        startActivity(nextActivity)
                        finish()
                    }.addOnFailureListener { e ->
                        nextActivity.data = intent.data

                        startActivity(nextActivity)
                        finish()
                    }
        }
    }
}
