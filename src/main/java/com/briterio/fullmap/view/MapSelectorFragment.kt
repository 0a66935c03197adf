/*
 * Hosts the full-map screen and switches its content between a dynamic map, a heat map, a static
 * map and an AR view, chosen through a segmented radio group. On view creation it shows the
 * tutorial and asks for location permission. buildMapSwitcher then uses the edition data, device
 * AR support and heat-map availability to decide which segments are visible, and either opens the
 * only mode directly or wires the group's change listener. The map handlers put their content in
 * fragment_container and call updateRadioButtons, which restyles the segments and unlocks or
 * relocks rotation, while AR is opened through a URI. Rotation state is shared through
 * mCachedScreenOrientation: requestEnableRotation saves the activity's orientation before
 * unlocking it, and requestDisableRotation puts it back.
 */
package com.briterio.fullmap.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.mobileservices.core.MSCore
import co.selrania.android.mobileservices.core.enums.MSHostMode
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.ui.util.children
import co.selrania.android.ui.util.setMargin
import co.selrania.android.ui.widget.NoveRadioButton
import co.selrania.android.ui.widget.NoveTextView
import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.model.service.ArService
import com.briterio.base.util.StyleUtil
import com.briterio.base.view.CoreFragment
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.fullmap.R
import com.briterio.tutorial.view.TutorialView
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.OnApplyInsetsListener
import dev.chrisbanes.insetter.ViewState

class MapSelectorFragment : CoreFragment(R.layout.fullmap_activity) {
    /**
     * True only while onResume checks radioMap itself, so the change listener still switches modes
     * but skips the analytics event meant for user taps.
     */
    private var isManualCheckChange = false
    /**
     * Orientation restored by requestDisableRotation; it starts as no-sensor and is overwritten by
     * requestEnableRotation with the activity's requested orientation unless that is already the
     * user-rotation value.
     */
    private var mCachedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR

    /**
     * Builds a new array on each read: four title/body pairs, in order, taken from string
     * resources and passed to TutorialView.
     */
    private val tutorialFullMapPages: Array<Pair<CharSequence?, CharSequence?>?>
        get() {
            val pages: MutableList<Pair<CharSequence?, CharSequence?>?> =
                ArrayList<Pair<CharSequence?, CharSequence?>?>()

            pages.add(
                Pair.create<CharSequence?, CharSequence?>(
                    this.getString(R.string.dynamicmap_tutorial_title_1),
                    this.getString(R.string.dynamicmap_tutorial_body_1)
                )
            )
            pages.add(
                Pair.create<CharSequence?, CharSequence?>(
                    this.getString(R.string.dynamicmap_tutorial_title_2),
                    this.getString(R.string.dynamicmap_tutorial_body_2)
                )
            )
            pages.add(
                Pair.create<CharSequence?, CharSequence?>(
                    this.getString(R.string.dynamicmap_tutorial_title_3),
                    this.getString(R.string.dynamicmap_tutorial_body_3)
                )
            )
            pages.add(
                Pair.create<CharSequence?, CharSequence?>(
                    this.getString(R.string.dynamicmap_tutorial_title_4),
                    this.getString(R.string.dynamicmap_tutorial_body_4)
                )
            )

            return pages.toTypedArray<Pair<CharSequence?, CharSequence?>?>()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Visibility is read after showTutorialIfNecessary has run, so the tutorial view event is
        // tracked only when the tutorial is actually shown.
        val pages = this.tutorialFullMapPages
        requireView().findViewById<TutorialView>(R.id.tutorialView).showTutorialIfNecessary(TUTORIAL_FULL_MAP, *pages)
        if (requireView().findViewById<TutorialView>(R.id.tutorialView).getVisibility() == View.VISIBLE) {
            Analytics.getAnalytics()
                .trackTutorialView(BriterioAnalytics.TutorialViewScreenName.MAP)
        }

        // Location permission
        if (ActivityCompat.checkSelfPermission(
                view.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                view.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Reached only when neither fine nor coarse location is granted, so either one already
            // granted skips the request. If a rationale should be shown for either, the dialog
            // comes first and its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this.requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this.requireActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                showLocationRationale()
            } else {
                requestLocationPermission()
            }
        }

        // The open_ar argument is read only on first creation; after a state restore openAr stays
        // false, so AR is not opened again on recreation.
        var openAr = false
        if (savedInstanceState == null) {
            val arguments = this.arguments
            if (arguments != null) {
                openAr = arguments.getBoolean("open_ar", false)
            }
        }

        buildMapSwitcher(openAr)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fixOutline()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Runs each time insets are dispatched: the toolbar's top padding becomes the top
            // system inset and the tutorial's bottom margin the bottom inset, e.g. insets of 24
            // and 48 give padding top 24 and margin bottom 48, with the other toolbar padding
            // sides kept.
            Insetter.setOnApplyInsetsListener(view,
                OnApplyInsetsListener { v: View?, insets: WindowInsetsCompat, initialState: ViewState? ->
                    val toolbar = requireView().findViewById<Toolbar>(
                        R.id.toolbar
                    )
                    toolbar.setPadding(
                        toolbar.getPaddingLeft(),
                        insets.getSystemWindowInsetTop(),
                        toolbar.getPaddingRight(),
                        toolbar.getPaddingBottom()
                    )

                    val tutorialView = requireView().findViewById<TutorialView>(R.id.tutorialView)
                        tutorialView.setMargin(bottom=insets.getSystemWindowInsetBottom())
                })
        }
    }

    /**
     * Static needs a non-empty static_map_image, AR needs ar_enabled plus deviceSupportsAr()
     * returning true, and heat map needs hasHeatmap() with Google services as host; radioMap's
     * visibility is not changed here, so it keeps whatever the layout gives it.
     */
    private fun buildMapSwitcher(openArDefault: Boolean) {
        // Without an attached context nothing is set up and no listener is attached.
        val context: Context = this.context ?: return

        val edition = DataProviders.from(this)
            .get<EditionDataProvider>(EditionDataProvider::class.java).edition

        val staticMapInfo = edition?.static_map_image
        if (staticMapInfo == null || staticMapInfo.isEmpty()) {
            this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).setVisibility(View.GONE)
        } else {
            this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).setVisibility(View.VISIBLE)
        }

        if (edition != null && edition.ar_enabled && ServiceProvider.get<ArService>(
                ArService::class.java
            )
                .deviceSupportsAr() == true
        ) {
            this.requireView().findViewById<NoveRadioButton>(R.id.radioAR).setVisibility(View.VISIBLE)
        } else {
            this.requireView().findViewById<NoveRadioButton>(R.id.radioAR).setVisibility(View.GONE)
        }

        val radioHeatMap = this.requireView().findViewById<NoveRadioButton>(R.id.radioHeatMap)
        radioHeatMap.visibility =
            if (CoreApp.from(context).hasHeatmap() && MSCore.getServicesHostMode() == MSHostMode.GOOGLE_SERVICES) View.VISIBLE else View.GONE

        val radioGroup = this.requireView().findViewById<RadioGroup>(R.id.radioGroup)
        // Example: with only radioMap visible the count is 1, so the map opens directly and the
        // group is replaced by the plain toolbar title. Any other count, zero included, keeps the
        // group and wires the listener.
        val count = radioGroup.children.count { it.visibility == View.VISIBLE }

        if (count == 1) {
            // Checked in the order AR, map, static, heat map. The static branch checks its button
            // first, so the restyling and rotation checks in updateRadioButtons see it as
            // selected.
            if (this.requireView().findViewById<NoveRadioButton>(R.id.radioAR).visibility == View.VISIBLE) {
                onArSelected()
            } else if (this.requireView().findViewById<NoveRadioButton>(R.id.radioMap).visibility == View.VISIBLE) {
                this.onMapSelected()
            } else if (this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).visibility == View.VISIBLE) {
                this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).setChecked(true)
                onStaticMapSelected()
                requestEnableRotation()
            } else if (this.requireView().findViewById<NoveRadioButton>(R.id.radioHeatMap).visibility == View.VISIBLE) {
                this.onHeatMapSelected()
            }

            this.requireView().findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
            this.requireView().findViewById<NoveTextView>(R.id.txtToolbarTitle).visibility = View.VISIBLE
        } else {
            this.requireView().findViewById<NoveTextView>(R.id.txtToolbarTitle).visibility = View.GONE
            // The last branch treats every other id, radioMap included, as the dynamic map.
            // Heat-map switches send no analytics event; the others send one unless
            // isManualCheckChange is set.
            radioGroup.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                if (checkedId == R.id.radioAR) {
                    this.onArSelected()
                    if (!isManualCheckChange) {
                        Analytics.getAnalytics()
                            .trackDynamicMapSwitchMode(BriterioAnalytics.DynamicMapSwitchModeMode.AR)
                    }
                } else if (checkedId == R.id.radioStatic) {
                    onStaticMapSelected()
                    if (!isManualCheckChange) {
                        Analytics.getAnalytics()
                            .trackDynamicMapSwitchMode(BriterioAnalytics.DynamicMapSwitchModeMode.STATIC_MAP)
                    }
                } else if (checkedId == R.id.radioHeatMap) {
                    this.onHeatMapSelected()
                } else {
                    this.onMapSelected()
                    if (!isManualCheckChange) {
                        Analytics.getAnalytics()
                            .trackDynamicMapSwitchMode(BriterioAnalytics.DynamicMapSwitchModeMode.MAP)
                    }
                }
            }

            // AR is opened directly without checking radioAR, and only when the AR segment is
            // offered.
            if (openArDefault && this.requireView().findViewById<NoveRadioButton>(R.id.radioAR).visibility == View.VISIBLE) {
                this.onArSelected()
            }
        }
    }

    /**
     * Restyles all four segments from their checked state, then unlocks rotation only while the
     * static map is checked and relocks it otherwise.
     */
    private fun updateRadioButtons() {
        updateRadioButton(this.requireView().findViewById<NoveRadioButton>(R.id.radioAR))
        updateRadioButton(this.requireView().findViewById<NoveRadioButton>(R.id.radioMap))
        updateRadioButton(this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic))
        updateRadioButton(this.requireView().findViewById<NoveRadioButton>(R.id.radioHeatMap))

        if (this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).isChecked()) {
            requestEnableRotation()
        } else {
            requestDisableRotation(false)
        }
    }

    /**
     * Checked and unchecked segments get different text styles and backgrounds. A background
     * drawable from the style is preferred; when the style yields none, its background colour is
     * used, with Color.LTGRAY for checked or Color.GRAY for unchecked passed as the default.
     */
    private fun updateRadioButton(radioButton: NoveRadioButton?) {
        // The parameter is nullable but dereferenced at once, so callers must pass an existing
        // button.
        val context = radioButton!!.context
        TextViewCompat.setTextAppearance(
            radioButton,
            if (radioButton.isChecked()) R.style.segment_item_selected_text else R.style.segment_item
        )
        if (radioButton.isChecked()) {
            val selectedDrawable = StyleUtil.getDrawableFromStyle(
                context,
                R.style.segment_item_selected_bg,
                android.R.attr.background
            )
            if (selectedDrawable != null) {
                radioButton.background = selectedDrawable
            } else {
                radioButton.setBackgroundColor(
                    StyleUtil.getColorFromStyle(
                        context,
                        R.style.segment_item_selected_bg,
                        android.R.attr.background,
                        Color.LTGRAY
                    )
                )
            }
        } else {
            val regularDrawable = StyleUtil.getDrawableFromStyle(
                context,
                R.style.segment_bg,
                android.R.attr.background
            )

            if (regularDrawable != null) {
                radioButton.background = regularDrawable
            } else {
                radioButton.setBackgroundColor(
                    StyleUtil.getColorFromStyle(
                        context,
                        R.style.segment_bg,
                        android.R.attr.background,
                        Color.GRAY
                    )
                )
            }
        }
    }

    /**
     * AR is not shown inside this fragment: a URI is built and handed to CoreApp.open. If the
     * current MapFragment has a selected point of interest, its id is appended, e.g. id 42 gives
     * path dynamicmap/ar/42; otherwise the path is dynamicmap/ar.
     */
    private fun onArSelected() {
        val context = this.context ?: return

        updateRadioButtons()
        this.requireView().findViewById<NoveTextView>(R.id.txtToolbarTitle).setText(R.string.dynamicmap_tab_ar)

        val app = CoreApp.from(context)
        val uriBuilder = app.uriBuilder

        // as? yields null when no MapFragment is registered for the container, and then the plain
        // AR path is used.
        val mapFragment =
            this.childFragmentManager.findFragmentById(R.id.fragment_container) as? MapFragment

        val selectedSpot = mapFragment?.selectedPoi
        val selectedSpotId = selectedSpot?.poi?.id
        if (selectedSpotId != null) {
            uriBuilder.setPath("dynamicmap/ar/" + (selectedSpotId))
        } else {
            uriBuilder.setPath("dynamicmap/ar")
        }

        app.open(context, uriBuilder.build(), null)

        ServiceProvider.get<ArService>(
            ArService::class.java
        ).isArCoreInstalled()
    }

    /**
     * Reuses a MapFragment whose view is still attached to a parent and turns its heat-map layer
     * off; otherwise it clears any static-map views from the container and adds a new MapFragment.
     */
    private fun onMapSelected() {
        val fragments = childFragmentManager.fragments
        val mapFragments = fragments.filterIsInstance<MapFragment>()
        val fragment = mapFragments.filter { it?.view?.parent != null }.firstOrNull()
        if (fragment == null) {
            this.requireView().findViewById<FrameLayout>(R.id.fragment_container).removeAllViews()
            // commitNow makes the new fragment present in childFragmentManager right away, which
            // onHeatMapSelected relies on when it calls this method and then looks again.
            this.childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MapFragment())
                .commitNow()
        } else {
            fragment.displayHeatMap = false
        }
        this.requireView().findViewById<NoveTextView>(R.id.txtToolbarTitle).setText(R.string.dynamicmap_tab_dynamicmap)
        updateRadioButtons()
    }

    /**
     * Needs an attached MapFragment; if none is found, it first creates one through onMapSelected
     * and then calls itself again to set displayHeatMap on it.
     */
    private fun onHeatMapSelected() {
        val fragments = childFragmentManager.fragments
        val mapFragments = fragments.filterIsInstance<MapFragment>()
        val fragment = mapFragments.filter { it?.view?.parent!= null }.firstOrNull()
        if (fragment == null) {
            this.onMapSelected()
            this.onHeatMapSelected()
        } else {
            this.requireView().findViewById<NoveTextView>(R.id.txtToolbarTitle).setText(R.string.dynamicmap_tab_heatmap)
            this.updateRadioButtons()
            fragment.displayHeatMap = true
        }
    }

    private fun onStaticMapSelected() {
        this.requireView().findViewById<NoveTextView>(R.id.txtToolbarTitle).setText(R.string.dynamicmap_tab_staticmap)
        this.updateRadioButtons()
        // Removing the views detaches any MapFragment view while the fragment stays registered,
        // which is why the map handlers look only for fragments whose view still has a parent.
        this.requireView().findViewById<FrameLayout>(R.id.fragment_container).removeAllViews()

        CoreApp.from(this.requireContext()).getWidget(
            this.requireContext(), "com.briterio.basicmap",
            "content_view",
            requireView().findViewById<FrameLayout>(R.id.fragment_container), null
        )
    }

    /**
     * Clips the radio group to a rounded rectangle using the corner_radius dimension.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun fixOutline() {
        // Clip the radio group to a rounded outline.
        this.requireView().findViewById<RadioGroup>(R.id.radioGroup).setClipToOutline(true)

        this.requireView().findViewById<RadioGroup>(R.id.radioGroup).setOutlineProvider(object :
            ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val inset = 0

                view.clipToOutline = true

                // The background's own outline is read first and then replaced by setRoundRect.
                view.background.getOutline(outline)
                // inset is 0 and the when always takes its first branch, so offset is 0 and the
                // rectangle is (0, 0, width, height), e.g. a 300 by 40 view gets bounds 0,0,300,40
                // with corner_radius rounding.
                val offset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    when (Gravity.NO_GRAVITY) {
                        Gravity.NO_GRAVITY -> {
                            inset
                        }
                        else -> {
                            2 * inset
                        }
                    }
                } else Gravity.NO_GRAVITY

                val x = 0
                val y = 0 - offset
                val w = view.getWidth() + offset
                val h = view.getHeight() + offset
                outline.setRoundRect(
                    x + inset,
                    y + inset,
                    x + w - inset,
                    y + h - inset,
                    resources.getDimension(R.dimen.corner_radius)
                )
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Passing true restores the cached orientation even while the static map is checked, so
        // leaving the screen relocks rotation.
        requestDisableRotation(true)
    }

    override fun onResume() {
        super.onResume()

        // When the group is shown, each resume resets the selection to the dynamic map, with the
        // flag suppressing analytics. RadioGroup.check fires the listener only when the checked id
        // actually changes.
        if (this.requireView().findViewById<RadioGroup>(R.id.radioGroup).visibility == View.VISIBLE) {
            this.isManualCheckChange = true
            this.requireView().findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radioMap)
            this.isManualCheckChange = false
        }

        // Only show the toolbar in portrait mode
        val portrait = ScreenUtils.getOrientation(this.requireContext()) == Configuration.ORIENTATION_PORTRAIT
        // The toolbar is shown in portrait and hidden otherwise, and this is checked again on each
        // resume.
        val toolbar = this.requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = if(portrait) View.VISIBLE else View.GONE

        // Has effect only if the static map is checked, e.g. when it is the only mode and the
        // group is hidden.
        requestEnableRotation()
    }

    /**
     * Restores the cached orientation when the static map is not checked, or in every case when
     * pausing.
     */
    private fun requestDisableRotation(isPausing: Boolean) {
        val activity: Activity? = this.getActivity()
        if (activity != null && (!this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).isChecked() || isPausing)) {
            activity.setRequestedOrientation(mCachedScreenOrientation)
        }
    }

    /**
     * Acts only while the static map is checked; SCREEN_ORIENTATION_USER lets the user's rotation
     * setting decide.
     */
    private fun requestEnableRotation() {
        val activity: Activity? = this.getActivity()
        if (activity != null && this.requireView().findViewById<NoveRadioButton>(R.id.radioStatic).isChecked()) {
            // The current orientation is saved before unlocking so requestDisableRotation can put
            // it back; once unlocked, the saved one is kept.
            if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER)
                mCachedScreenOrientation = activity.requestedOrientation
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
        }
    }

    /**
     * Requests coarse and fine together; the outcome arrives in onRequestPermissionsResult.
     */
    private fun requestLocationPermission() {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), LOCATION_REQUEST_CODE
        )
    }

    /**
     * Cancel or dismissal closes the dialog without making a request; only OK requests the
     * permissions.
     */
    private fun showLocationRationale() {
        AlertDialog.Builder(this.requireContext(), R.style.AppDialog)
            .setTitle(R.string.permission_location_alert_title)
            .setMessage(R.string.permission_location_alert_body)
            .setCancelable(true)
            .setPositiveButton(
                R.string.general_alert_btn_ok,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    this.requestLocationPermission()
                })
            .setNegativeButton(R.string.general_alert_btn_cancel, null)
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the fine-location entry is tracked, as accepted or declined; the coarse result
        // sends no event.
        for (i in permissions.indices) {
            val granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED)

            if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (granted) {
                    Analytics.getAnalytics()
                        .trackPermissionAccepted(BriterioAnalytics.PermissionAcceptedPermissionType.LOCATION)
                } else {
                    Analytics.getAnalytics()
                        .trackPermissionDeclined(BriterioAnalytics.PermissionDeclinedPermissionType.LOCATION)
                }
            }
        }
        // A grant turns on the location dot of the map already shown.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            childFragmentManager.fragments.filterIsInstance<MapFragment>().forEach { it.onLocationPermissionGranted() }
        }
    }

    companion object {
        /**
         * Request code passed with the location permission request.
         */
        private const val LOCATION_REQUEST_CODE = 511

        /**
         * Key passed to showTutorialIfNecessary for this screen's tutorial.
         */
        private const val TUTORIAL_FULL_MAP = "TUTORIAL_FULL_MAP"
    }
}
