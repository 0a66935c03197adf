/*
 * Runs the location permission page of the intake flow. Allow asks for coarse and fine location
 * under request code 253. On Android 10 and later it may follow up with a background location
 * request under the same code when the pelvevik or georegions module is present. Skip goes
 * straight to the next page. Both buttons mark the page as seen so that Module stops offering it.
 * The result handler logs acceptance or decline, advances the page on acceptance, and records the
 * granted location level in the analytics environment. A pulsing galaxy of five marker images
 * decorates the page.
 */
package com.briterio.permissions.view

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.ui.util.onClick
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.WidgetFactory
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.AnalyticsEnvironment
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.intake.IntakeFragment
import com.briterio.intake.view.GalaxyLayout
import com.briterio.permissions.Module
import com.briterio.permissions.R
import com.squareup.picasso.Picasso

class LocationIntakeFragment : IntakeFragment() {

    /**
     * Main-thread handler used to move to the next page after the permission callback returns.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(
			R.layout.permissions_location_intake_fragment,
			container, false
		)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FrameLayout>(R.id.btnAllow).onClick {

            val permissions = mutableListOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            requestPermissions(permissions.toTypedArray(), 253)

            // The page is marked seen as soon as the dialog is requested, before any answer
            // arrives.
            setIntakeSeen()

        }

        requireView().findViewById<LinearLayout>(R.id.btnSkip).onClick {

            moveToNextPage()

            setIntakeSeen()

        }

        setupGalaxy()

        val galaxyIcons = intArrayOf(
            com.briterio.base.R.drawable.img_marker_1, com.briterio.base.R.drawable.img_marker_2,
            com.briterio.base.R.drawable.img_marker_3, com.briterio.base.R.drawable.img_marker_4,
            com.briterio.base.R.drawable.img_marker_5
        )

        galaxyIcons.forEach {

            val imageView = createImageView(it)

            imageView?.let { imageView ->

				imageView.alpha = 1.0f - (requireView().findViewById<GalaxyLayout>(R.id.galaxyLayout).childContainer.childCount.toFloat() / 15.0f)

				requireView().findViewById<GalaxyLayout>(R.id.galaxyLayout).addAsteroid(imageView)

                Picasso.get().load(it).into(imageView)

            }

        }

    }

    private fun createImageView(asteroid: Int): ImageView? {

        val context = context

        // Returns null when the fragment has no context or the resource id is not positive, and
        // that icon is then skipped.
        if (context != null && asteroid > 0) {

            val pxSize = ScreenUtils.dp2px(context, 24.0f).toInt()

			val imageView = ImageView(requireView().findViewById<GalaxyLayout>(R.id.galaxyLayout).context)
            imageView.layoutParams = FrameLayout.LayoutParams(pxSize, pxSize)
            imageView.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY)

            return imageView

        } else {

            return null

        }
    }

    private fun setupGalaxy() {

        requireView().findViewById<GalaxyLayout>(R.id.galaxyLayout).pulsing = true

        // start is posted so that it runs on a later main-thread message rather than during view
        // creation.
        requireView().findViewById<GalaxyLayout>(R.id.galaxyLayout)?.post {

            requireView().findViewById<GalaxyLayout>(R.id.galaxyLayout)?.start()

        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Logs a view only when the page becomes visible to the user.
        if (isVisibleToUser) {

            Analytics.getAnalytics().trackLocationPermissionView()

        }

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Any single grant counts as accepted, for example coarse location alone, as does the
        // answer to the background request, which follows a grant.
        if (requestCode == 253 && (grantResults.contains(PackageManager.PERMISSION_GRANTED) || permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
        {
            val app = CoreApp.from(requireContext())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // The first answer lacks the background permission. If either listed module
                // exists, a second request is made and this call returns early, so paging and
                // analytics happen on the second callback.
                if (!permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                {
                    // Need to also ask for "allow all the time"!

                    if (app.hasModule("com.briterio.pelvevik") || app.hasModule("com.briterio.georegions")) {

                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            253
                        )

                        return

                    }

                }

            }

            // Posted so that the page change happens after this callback returns.
            handler.post {

                moveToNextPage()

            }

            // Initialises the WidgetFactory feature of the pelvevik module when that module
            // provides one.
            if (app.hasModule("com.briterio.pelvevik")) {

                app.getModuleFeature("com.briterio.pelvevik", WidgetFactory::class.java)?.init(requireContext())

            }

            Analytics.getAnalytics().trackPermissionAccepted(BriterioAnalytics.PermissionAcceptedPermissionType.LOCATION)

        }
        else
        {
            // This branch does not advance the page, so the user stays on it.
            Analytics.getAnalytics().trackPermissionDeclined(BriterioAnalytics.PermissionDeclinedPermissionType.LOCATION)
        }

        // These values are read back from the system rather than from grantResults, so the level
        // reflects every grant so far. With coarse granted and fine denied on Android 10, the
        // level is DECLINED even though acceptance was logged above.
        val hasFineLocation = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        val hasBackgroundLocation =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            } else {
                // Before android 10, not requesting extra permission
                hasFineLocation
            }

        Analytics.getAnalyticsEnvironment().setPermissionLocation(
            when {
                hasBackgroundLocation -> AnalyticsEnvironment.PermissionLocation.ALWAYS
                hasFineLocation -> AnalyticsEnvironment.PermissionLocation.INAPP
                else -> AnalyticsEnvironment.PermissionLocation.DECLINED
            })

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    private fun setIntakeSeen() {

        // Without a context, because the fragment is detached, nothing is written.
        val context = context ?: return

        // apply writes asynchronously. If the permissions module feature is not found, the flag is
        // not stored and the page will be offered again.
        CoreApp.from(context).getModuleFeature("com.briterio.permissions", IModule::class.java)?.getModuleSharedPrefs(
            context
        )?.edit()?.putBoolean(Module.PREF_SEEN_INTAKE, true)?.apply()

    }


}
