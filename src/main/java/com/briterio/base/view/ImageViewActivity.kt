/*
 * Shows one image full-screen with pinch zoom, loaded from the "URL" extra, and lets the user
 * share it or close it with a tap. onCreate loads the image with Picasso. A successful load
 * attaches a PhotoViewAttacher to the view, and a failed load closes the screen. The share button
 * writes the displayed bitmap to a PNG in the external cache and offers it through a FileProvider
 * content URI. mAttacher is the state shared between the load callback and the two finish
 * overrides, which release it before the activity ends.
 */
package com.briterio.base.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import butterknife.ButterKnife
import com.briterio.base.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.OnApplyInsetsListener
import dev.chrisbanes.insetter.ViewState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import uk.co.senab.photoview.PhotoViewAttacher

class ImageViewActivity : CoreActivity() {

    /**
     * Stays null until the image loads successfully, so both finish overrides check it before
     * cleanup.
     */
    private var mAttacher: PhotoViewAttacher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window features must be requested before setContentView, which is why this step
            // comes first.
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        setContentView(R.layout.imageview_activity)
        injectViews()

        // This line throws if the activity was started without extras, whereas a missing or empty
        // "URL" just closes the screen.
        val bundle = intent.extras!!
        val url = bundle.getString("URL")
        if (TextUtils.isEmpty(url)) {
            ActivityCompat.finishAfterTransition(this)
            return
        }

        val imageView = ButterKnife.findById<ImageView>(this, R.id.imageview)

        // Names the view so it can be paired in a shared-element enter and exit transition.
        ViewCompat.setTransitionName(imageView, "imageview")

        Picasso.get()
            .load(url)
            .into(imageView, object : Callback {
                override fun onSuccess() {

                    val act = this@ImageViewActivity
                    // Attach the zoom handler once the image has been laid out
                    val action = Runnable {
                        act.mAttacher = PhotoViewAttacher(imageView)

                        // Tapping the zoomable image closes the screen through the exit
                        // transition.
                        act.mAttacher!!.setOnViewTapListener { view, x, y -> ActivityCompat.finishAfterTransition(act) }
                        // Recomputes the zoom matrix for the drawable that Picasso has just set.
                        act.mAttacher!!.update()
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.post(action)
                    } else {
                        action.run()
                    }
                }

                // Nothing can be shown when the load fails, so the screen closes instead of
                // staying blank.
                override fun onError(ex: Exception) {
                    ActivityCompat.finishAfterTransition(this@ImageViewActivity)
                }
            })

        findViewById<ImageView>(R.id.btn_share).setOnClickListener {
            if (imageView.drawable != null) {
                // The share action reads the bitmap back from whatever drawable the view currently
                // holds.
                val drawable = imageView.drawable as BitmapDrawable
                val bmp = drawable.bitmap
                if (bmp != null) {
                    // If the PNG could not be written, the click does nothing.
                    val shareIntentFile = getLocalBitmapFile(bmp) ?: return@setOnClickListener

                    // The authority is the package name plus ".provider", and it has to match a
                    // provider registered for the app.
                    val uri = FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".provider",
                        shareIntentFile
                    )
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.type = "image/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the app chosen in the chooser read the content URI without any file
                    // permission of its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(shareIntent, ""))
                }
            }
        }

        val root = findViewById<LinearLayout>(R.id.imageview_root)
        val insetsListener =
            OnApplyInsetsListener { view: View, insets: WindowInsetsCompat, initialState: ViewState ->
                if (toolbar != null) {
                    toolbar?.let {
                        it.setPadding(
                            it.paddingLeft,
                            insets.systemWindowInsetTop,
                            it.paddingRight,
                            it.paddingBottom
                        )
                    }
                }
            }
        Insetter.setOnApplyInsetsListener(root, insetsListener)
    }

    /**
     * Writes a new timestamped PNG into the external cache on each call. The quality value 90 is
     * ignored for lossless PNG. On an IOException the failure is logged and null is returned.
     */
    private fun getLocalBitmapFile(bmp: Bitmap): File? {
        var bmpFile: File? = null
        try {
            // The millisecond timestamp gives each share a new file, and nothing here deletes the
            // earlier ones.
            bmpFile = File(externalCacheDir, "share_image_" + System.currentTimeMillis() + ".png")
            val out = FileOutputStream(bmpFile)
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
            bmpFile = null
        }
        return bmpFile
    }

    /**
     * Releases the zoom handler before the exit transition; the tap and error paths reach this
     * through ActivityCompat.
     */
    override fun finishAfterTransition() {
        if (mAttacher != null) {
            mAttacher!!.cleanup()
        }
        super.finishAfterTransition()
    }

    /**
     * Covers exits that call finish directly.
     */
    override fun finish() {
        if (mAttacher != null) {
            mAttacher!!.cleanup()
        }
        super.finish()
    }
}
