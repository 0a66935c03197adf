/*
 * Shows a full-screen map of POIs, live friend locations and an optional heat map, and acts as the
 * IMapView that a MapPresenter draws into. onCreate builds the presenter from the parent
 * fragment's arguments. onViewCreated starts the async map load and attaches the presenter.
 * onMapReady stores the map, wires click listeners and applies window insets as map padding. The
 * presenter then calls back into addMarker, addPolygon, focusOn, selectPoi and similar methods,
 * while map and marker clicks are forwarded to it. A bottom POI container moves between a small
 * info height, a detail height and full height, driven by selectPoi, onClick and swipes. The map
 * field, selectedPoi and windowInsets are shared by all these steps.
 */
package com.briterio.fullmap.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat

import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.mobileservices.core.MSCore
import co.selrania.android.mobileservices.core.enums.MSHostMode
import co.selrania.android.mobileservices.map.mapview.compitability.cameraupdate.MSCameraUpdate
import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.IMSGroundOverlayOptions
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds
import co.selrania.android.mobileservices.map.mapview.compitability.map.IMSMap
import co.selrania.android.mobileservices.map.mapview.compitability.map.MSMap
import co.selrania.android.mobileservices.map.mapview.compitability.marker.IMSMarker
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.IMSMarkerOptions
import co.selrania.android.mobileservices.map.mapview.compitability.polygonoptions.MSPolygonOptions
import co.selrania.android.mobileservices.map.mapview.view.MSMapView
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import co.selrania.android.ui.util.afterLayout
import co.selrania.android.ui.util.setHeight
import co.selrania.android.ui.widget.NoveButton

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.service.FriendService
import com.briterio.base.model.service.LiveFriend
import com.briterio.base.util.StyleUtil
import com.briterio.base.view.CoreFragment
import com.briterio.base.view.TagsFlowLayout
import com.briterio.fullmap.R
import com.briterio.fullmap.presenter.IMapView
import com.briterio.fullmap.presenter.MapPresenter
import com.briterio.pois.view.BookmarkPoiButton
import com.briterio.pois.view.SimplePoiView
import com.briterio.webview.view.RichTextWebView
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.squareup.picasso.Picasso

import dev.chrisbanes.insetter.Insetter

/**
 * The fragment registers itself as the map click, marker click and map-ready listener, and as the
 * click listener for the bg and more buttons.
 */
class MapFragment : CoreFragment(), MSMap.OnMapClickListener, MSMap.OnMarkerClickListener, IMapView, View.OnClickListener, MSMap.OnMapReadyCallback {

    /**
     * Assigned in onCreate, so no method may touch it before then.
     */
    private lateinit var presenter: MapPresenter
    /**
     * Null until onMapReady and again after onDestroyView, so every map?. call in between does
     * nothing.
     */
    private var map: IMSMap? = null
    /**
     * The extra marker drawn for the current selection; selectPoi replaces it and deselectPoi
     * removes it.
     */
    private var selectedMarker: IMSMarker? = null
    /**
     * The heat map overlay currently on the GMS map, if any.
     */
    private var tileOverlay: TileOverlay? = null
    /**
     * Set only when the host mode is Google services; toggleHeatMapOverlay needs it before it can
     * show anything.
     */
    private var heatMapTileOverlayOptions: TileOverlayOptions? = null
    private var displayHeatMapFlag: Boolean = false
    /**
     * Setting this applies the overlay at once; if the options have not arrived yet, the flag is
     * still kept and addHeatMapTileOverlayOptions applies it later.
     */
    var displayHeatMap: Boolean
        get() = displayHeatMapFlag
        set(value) {
            displayHeatMapFlag = value
            toggleHeatMapOverlay(value)
        }

    /**
     * Main-thread handler that focusOn uses to defer camera updates.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by selectPoi and cleared by deselectPoi; onClick returns early while it is null.
     */
    var selectedPoi: MapPresenter.MapPoi? = null
        private set

    /**
     * Used for padding the map and the detail container
     */
    private var windowInsets = Rect()
    /**
     * Height of the POI info container
     */
    private var poiInfoHeight = 80f
    /**
     * Height of the POI detail container
     */
    private var poiDetailHeight = 180f

    //MARK: - Fragment Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        presenter = MapPresenter(context)

        // The id comes from the parent fragment's arguments, not this fragment's, and is -1 when
        // there is no parent or no "id" key.
        presenter.poiId = parentFragment?.arguments?.getInt("id", -1) ?: -1

        // Null when there is no parent or no "friend_name" entry.
        presenter.friendName = parentFragment?.arguments?.getString("friend_name")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fullmap_fragment, container, false)

        // onCreateViewRoot is forwarded only in Google services host mode.
        if (MSCore.getServicesHostMode() == MSHostMode.GOOGLE_SERVICES) {
            view.findViewById<MSMapView>(R.id.map_fragment).onCreateViewRoot(savedInstanceState)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The bg button and the more button both go to onClick, which expands or shrinks the POI
        // container.
        requireView().findViewById<NoveButton>(R.id.bg).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.poi_btn_more).setOnClickListener(this)

        val mapView = requireView().findViewById<MSMapView>(R.id.map_fragment)
        // Saved state is not passed to the map view here.
        mapView.onCreate(null)
        // onMapReady arrives later; presenter calls made before that reach a null map and have no
        // effect.
        requireView().findViewById<MSMapView>(R.id.map_fragment).getMapAsync(this)

        presenter.attachView(this)
    }

    override fun onMapReady(map: IMSMap) {
        this.map = map
        // The show-POI flag is read from this fragment's own arguments and defaults to true. The
        // presenter is told before the context check, so it is told even when the rest of the
        // setup is skipped.
        presenter.onMapReady(arguments?.getBoolean(ARG_SHOW_POI, true) ?: true)

        // When the fragment has no context, listeners, UI settings, insets and my-location are not
        // set up.
        val context = this.context ?: return

        map.setOnMapClickListener(this)
        map.setOnMarkerClickListener(this)

        map.uiSettings.isZoomControlsEnabled = true
        map.uiSettings.isTiltGesturesEnabled = true
        map.uiSettings.isMyLocationButtonEnabled = true
        map.uiSettings.isCompassEnabled = true

        // Top inset = system top inset + 48dp toolbar. For example, a 48px status bar at density 2
        // gives 48 + 96 = 144px. The map padding keeps its controls clear of the bars, and the POI
        // container is padded above the bottom inset.
        getView()?.let { fragmentView: View ->
            Insetter.setOnApplyInsetsListener(fragmentView) { view, insets, _ ->

                windowInsets.top = insets.systemWindowInsetTop +
                    ScreenUtils.dp2px(view.context, 48f).toInt() // add toolbar height
                windowInsets.bottom = insets.systemWindowInsetBottom

                // Map padding also shifts the camera centre, so markers are not hidden under the
                // toolbar or navigation bar.
                map.setPadding(0, windowInsets.top, 0, windowInsets.bottom)

                requireView().findViewById<FrameLayout>(R.id.poi_container).apply {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        windowInsets.bottom
                    )
                }
            }
        }

        // Enable my location tracking
        if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // My-location turns on when either fine or coarse permission is granted; otherwise
            // onLocationPermissionGranted turns it on later.
            map.isMyLocationEnabled = true
        }
    }

    /**
     * Called once permission is granted after the map exists; it does nothing while the map is
     * null.
     */
    fun onLocationPermissionGranted() {
        map?.isMyLocationEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The view is detached so the presenter stops calling into a destroyed view. Clearing the
        // map makes the later map?. calls do nothing. The map view is destroyed with the view.
        presenter.attachView(null)
        map = null
        requireView().findViewById<MSMapView>(R.id.map_fragment).onDestroy()
    }

    /**
     * Toggles the POI container between detail height and full height. A POI without a body and
     * without visible tags is instead forced back to the small info height.
     */
    override fun onClick(v: View?) {
        val poi = selectedPoi ?: return

        // Same test as in selectPoi, but blank bodies count as empty here. For example, 80dp at
        // density 3 gives 240px plus the current bottom padding.
        if ((poi.poi?.body.isNullOrBlank()) && poi.poi?.linkedTags?.any { it.visible } != true) {
            // make container small
            setHeight(requireView().findViewById<FrameLayout>(R.id.poi_container), ScreenUtils.dp2px(requireContext(), poiInfoHeight).toInt() + requireView().findViewById<FrameLayout>(R.id.poi_container).paddingBottom)
            return
        }

        val layoutParams = requireView().findViewById<FrameLayout>(R.id.poi_container).layoutParams

        // Shrinking from full height: the container first slides down so that its top lines up
        // with a detail-height panel, then the end action swaps the translation for a real height.
        // For example, height 1800, detail 180dp at density 3 = 540 and top padding 144 gives
        // translationY = 1800 - 540 - 144 = 1116.
        if (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            val height = ScreenUtils.dp2px(requireContext(), poiDetailHeight).toInt()

            requireView().findViewById<RichTextWebView>(R.id.webviewDetail).visibility = View.VISIBLE

            requireView().findViewById<FrameLayout>(R.id.poi_container).animate()
                .setInterpolator(DecelerateInterpolator())
                .translationY((requireView().findViewById<FrameLayout>(R.id.poi_container).height - height - requireView().findViewById<FrameLayout>(R.id.poi_container).paddingTop).toFloat())
                .withEndAction {
                    // Translation is reset in the same step that applies the smaller height, so
                    // the panel stays visually in place.
                    requireView().findViewById<FrameLayout>(R.id.poi_container).translationY = 0f
                    requireView().findViewById<FrameLayout>(R.id.poi_container).apply {
                        setPadding(
                            paddingLeft,
                            0,
                            paddingRight,
                            paddingBottom
                        )
                    }
                    // Bottom padding is added on top so the visible content keeps the detail
                    // height.
                    setHeight(requireView().findViewById<FrameLayout>(R.id.poi_container), height + requireView().findViewById<FrameLayout>(R.id.poi_container).paddingBottom)
                }

            // Scrolling is off at detail height so that swipes expand the panel instead of
            // scrolling the body.
            requireView().findViewById<ToggleScrollView>(R.id.bodyScrollView).scrollingEnabled = false

        } else {
            // Expanding to full height: the container gets MATCH_PARENT and top padding for the
            // insets, is offset back to where its top was, then animates up to 0.
            requireView().findViewById<RichTextWebView>(R.id.webviewDetail).visibility = View.VISIBLE

            val startHeight = requireView().findViewById<FrameLayout>(R.id.poi_container).height
            setHeight(requireView().findViewById<FrameLayout>(R.id.poi_container), ViewGroup.LayoutParams.MATCH_PARENT)
            requireView().findViewById<FrameLayout>(R.id.poi_container).apply {
                setPadding(
                    paddingLeft,
                    windowInsets.top,
                    paddingRight,
                    paddingBottom
                )
            }

            // top translation
            val mapHeight = requireView().findViewById<MSMapView>(R.id.map_fragment).height
            // Places the taller container's top where the old one started. For example, map 2000,
            // start 600 and top 144 gives 1256.
            requireView().findViewById<FrameLayout>(R.id.poi_container).translationY = (mapHeight - startHeight - windowInsets.top).toFloat()
            requireView().findViewById<FrameLayout>(R.id.poi_container).animate()
                .setInterpolator(DecelerateInterpolator())
                .translationY(0f)
                .withEndAction(null)

            val poiName = poi.poi?.name
            if (poiName != null) {
                // Only an expand is tracked, and only when the POI has a name.
                Analytics.getAnalytics().trackPoiSelected(poiName, poi.poi?.id.toString())
            }

            // At full height the body scrolls normally.
            requireView().findViewById<ToggleScrollView>(R.id.bodyScrollView).scrollingEnabled = true
        }
    }

    override fun onStart() {
        // The map view is started before super.onStart.
        requireView().findViewById<MSMapView>(R.id.map_fragment)?.onStart()
        super.onStart()

        context?.let {
            // Friend locations are polled only when the friendfinder module is present; onStop
            // stops them under the same check.
            if (CoreApp.from(it).hasModule("com.briterio.friendfinder")) {
                presenter.startShowingFriendLocations()
            }
        }

        Analytics.getAnalytics().trackDynamicMapMapView()
    }

    override fun onStop() {
        super.onStop()

        requireView().findViewById<MSMapView>(R.id.map_fragment).onStop()
        context?.let {
            if (CoreApp.from(it).hasModule("com.briterio.friendfinder")) {
                presenter.stopShowingFriendLocations()
            }
        }
    }

    //MARK: - Map Click Events

    override fun onMapClick(latLng: MSLatLng?) {
        if (latLng != null)
            // Null positions are ignored; the position is passed on as a GMS lat/lng.
            presenter.onMapClick(latLng.asGms)
    }

    override fun onMarkerClick(marker: IMSMarker?): Boolean {
        // The marker snippet is what the presenter uses to identify the clicked POI; markers
        // without a snippet are ignored.
        marker?.snippet?.let {
            presenter.onMarkerClick(it)
        }
        // Returning true marks every marker click as handled.
        return true
    }


    //MARK: - IMapView

    override fun addGroundOverlay(overlay: IMSGroundOverlayOptions) {
        // Does nothing before onMapReady.
        map?.addGroundOverlay(overlay)
    }

    override fun addMarker(marker: IMSMarkerOptions): IMSMarker? {
        // Returns null while the map is not ready.
        return map?.addMarker(marker)
    }

    override fun addPolygon(poi: MapPresenter.MapPoi) {
        // Polygon points come from getCoordinates(). The polygon returned by the map is then
        // styled from the POI and its category.
        val polygonOptions = MSPolygonOptions.create()
        poi.getCoordinates()?.let { polygonOptions.addAll(*it.toTypedArray()) }
                .let { map?.addPolygon(polygonOptions) }
                ?.let { polygon ->
                    polygon.fillColor = poi.getColor()
                    // Without a category the polygon is drawn at z-index 0.
                    polygon.zIndex = poi.category?.zIndex ?: 0f

                    // Only an explicit border == false removes the stroke; a null category or null
                    // border gets a 1dp stroke.
                    if (poi.category?.border == false) {
                        polygon.strokeWidth = 0f
                    } else  {
                        polygon.strokeWidth = ScreenUtils.dp2px(requireContext(), 1f)
                        polygon.strokeColor = poi.getStrokeColor()
                    }
                }
    }

    override fun addHeatMapTileOverlayOptions(tileOverlayOptions: TileOverlayOptions) {
        if (MSCore.getServicesHostMode() == MSHostMode.GOOGLE_SERVICES) {
            // Options are kept only in Google services host mode, because the overlay goes onto
            // the GMS map.
            heatMapTileOverlayOptions = tileOverlayOptions
            if (displayHeatMap)
                // Applies the overlay at once if the heat map was already requested.
                toggleHeatMapOverlay(true)
        }
    }

    /**
     * Shows the overlay when state is true and options exist, logs when state is true without
     * options, and removes the overlay when state is false.
     */
    private fun toggleHeatMapOverlay(state: Boolean) {
        val heatMapTileOverlayOptions = heatMapTileOverlayOptions
        if (state && heatMapTileOverlayOptions != null) {
            // This uses the GMS map directly, so it has no effect when that map is absent. An
            // overlay already shown is replaced.
            tileOverlay?.remove()
            // Does nothing when the map or its GMS map is null.
            tileOverlay = map?.gmsMap?.addTileOverlay(heatMapTileOverlayOptions)
        } else if (state) {
            ServiceProvider.get<LoggingService>().log(tag = TAG,
                "Heatmap can't be enabled as no heat points are found")
        } else {
            tileOverlay?.remove()
        }
    }

    /**
     * Clamps the camera target to the bounds, prevents zooming out past 13 and hides the base map
     * tiles, so only the app's overlays are visible.
     */
    override fun limitMap(bounds : MSLatLngBounds) {
        map?.setLatLngBoundsForCameraTarget(bounds)
        map?.setMinZoomPreference(13f)
        map?.mapType = MSMap.MapType.MAP_TYPE_NONE
    }

    /**
     * A bounds camera update needs a measured map view, so a view with zero width waits for layout
     * and then retries with the same arguments.
     */
    override fun focusOn(bounds: MSLatLngBounds, addPadding: Boolean, animated: Boolean) {
        // The 48dp padding keeps the bounds away from the map edges.
        val padding = if (addPadding) ScreenUtils.dp2px(requireContext(), 48f).toInt() else 0

        if ((requireView().findViewById<MSMapView>(R.id.map_fragment)?.width ?: 0) > 0) {
            // Posted so that the camera moves on a later main-thread pass.
            handler.post {
                (MSCameraUpdate.newLatLngBounds(bounds, padding))?.let {
                    if (animated) {
                        map?.animateCamera(it)
                    } else {
                        map?.moveCamera(it)
                    }
                }
            }
        } else {
            // View not yet laid out, wait for map view layout
            requireView().findViewById<MSMapView>(R.id.map_fragment)?.afterLayout {
                focusOn(bounds, addPadding, animated)
            }
        }
    }

    /**
     * Shows a POI in the bottom container and draws a selection marker. It picks the small or
     * detail layout from the body and visible tags, then slides the container in.
     */
    override fun selectPoi(poi: MapPresenter.MapPoi, marker: IMSMarkerOptions, animated: Boolean) {
        val ctx = context ?: return

        selectedPoi = poi

        // Only one selection marker exists at a time.
        selectedMarker?.remove()
        selectedMarker = map?.addMarker(marker)

        requireView().findViewById<SimplePoiView>(R.id.poi_view).apply {
            this.setCategory(poi.category)
            this.bind(poi.poi)
        }

        requireView().findViewById<BookmarkPoiButton>(R.id.btn_favorite).apply {
            isEnabled = true
            this.type = BookmarkPoiButton.Type.List
            this.bind(poi.poi)
        }

        val body = poi.poi.body
        val tags = poi.poi.linkedTags


        // Here only a null or empty body counts as empty, unlike onClick, which uses
        // isNullOrBlank.
        if (body.isNullOrEmpty() && tags.none { it.visible }) { // no info to display in detail page, just show the basic details view

            // make container small
            setHeight(requireView().findViewById<FrameLayout>(R.id.poi_container), ScreenUtils.dp2px(ctx, poiInfoHeight).toInt() + requireView().findViewById<FrameLayout>(R.id.poi_container).paddingBottom)

            // Clears any tags left over from a previous selection.
            requireView().findViewById<TagsFlowLayout>(R.id.tagsFlowLayout).bind(null)

            requireView().findViewById<ImageView>(R.id.poi_btn_more).visibility = View.GONE

            requireView().findViewById<RichTextWebView>(R.id.webviewDetail).visibility = View.GONE

            requireView().findViewById<NoveButton>(R.id.bg).visibility = View.GONE

            // Gives the POI view an empty click listener.
            requireView().findViewById<SimplePoiView>(R.id.poi_view).setOnClickListener{}

        } else {
            requireView().findViewById<ImageView>(R.id.poi_btn_more).visibility = View.VISIBLE

            requireView().findViewById<RichTextWebView>(R.id.webviewDetail).visibility = View.VISIBLE

            requireView().findViewById<TagsFlowLayout>(R.id.tagsFlowLayout).bind(tags)

            // A null body is shown as an empty string.
            requireView().findViewById<RichTextWebView>(R.id.webviewDetail).bind(body ?: "")
            // make container big
            setHeight(requireView().findViewById<FrameLayout>(R.id.poi_container), ScreenUtils.dp2px(ctx, poiDetailHeight).toInt() + requireView().findViewById<FrameLayout>(R.id.poi_container).paddingBottom)
            // Translation and top padding are reset in case the previous POI left the container at
            // full height.
            requireView().findViewById<FrameLayout>(R.id.poi_container).translationY = 0f
            requireView().findViewById<FrameLayout>(R.id.poi_container).apply {
                setPadding(
                    paddingLeft,
                    0,
                    paddingRight,
                    paddingBottom
                )
            }
            // Detail height starts with scrolling off, as in onClick.
            requireView().findViewById<ToggleScrollView>(R.id.bodyScrollView).scrollingEnabled = false

            requireView().findViewById<NoveButton>(R.id.bg).visibility = View.VISIBLE

            requireView().findViewById<SimplePoiView>(R.id.poi_view).setOnClickListener(null)
        }

        // Swipe up and swipe down expand and shrink the detail view
        requireView().findViewById<ToggleScrollView>(R.id.bodyScrollView).onSwipeDown = {
            val layoutParams =
                requireView().findViewById<FrameLayout>(R.id.poi_container).layoutParams
            if (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Swipe down only acts at full height, where onClick shrinks the container.
                this.onClick(requireView().findViewById<FrameLayout>(R.id.poi_container))
            }
        }

        // Swipe up only acts below full height, where onClick expands it.
        requireView().findViewById<ToggleScrollView>(R.id.bodyScrollView).onSwipeUp = {
            val layoutParams = requireView().findViewById<FrameLayout>(R.id.poi_container).layoutParams
            if (layoutParams == null || layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {

                this.onClick(requireView().findViewById<FrameLayout>(R.id.poi_container))
            }
        }

        // Reveals the container and pads the map for it.
        showDetailContainer(ctx, animated)
    }

    /**
     * Slides the container in only if it is not visible yet. It always sets the map's bottom
     * padding to the detail height, so the camera centres above the panel.
     */
    private fun showDetailContainer(ctx: Context, animated: Boolean) {
        val height = ScreenUtils.dp2px(ctx, poiDetailHeight).toInt()

        if (requireView().findViewById<FrameLayout>(R.id.poi_container).visibility != View.VISIBLE) {

            if(animated) {

                // Starts one detail height below the resting place and overshoots up to 0 over 250
                // ms.
                requireView().findViewById<FrameLayout>(R.id.poi_container).translationY = height.toFloat()
                requireView().findViewById<FrameLayout>(R.id.poi_container).visibility = View.VISIBLE
                ViewCompat.animate(requireView().findViewById<FrameLayout>(R.id.poi_container))
                    .translationY(0f)
                    .setDuration(250)
                    .setStartDelay(0)
                    .setInterpolator(OvershootInterpolator())

            } else {

                requireView().findViewById<FrameLayout>(R.id.poi_container).translationY = 0f
                requireView().findViewById<FrameLayout>(R.id.poi_container).visibility = View.VISIBLE

            }

        }

        // Top padding for the toolbar is kept only when the parent is a MapSelectorFragment.
        if (parentFragment is MapSelectorFragment) {
            map?.setPadding(0, windowInsets.top, 0, height)
        } else {
            map?.setPadding(0, 0, 0, height)
        }
    }


    /**
     * Reuses the POI container to show a friend's name, avatar, distance and time since the last
     * update. The bookmark button is disabled and shows a locate icon.
     */
    override fun selectFriend(friend: LiveFriend, animated: Boolean) {
        val ctx = context ?: return

        requireView().findViewById<SimplePoiView>(R.id.poi_view).findViewById<TextView>(R.id.txt_name).setText(friend.name)

        var distanceString = ""

        // When no distance is returned, the text stays empty. Distances of 5000 and above are
        // shown divided by 1000 with the km unit; smaller ones are shown as-is with the m unit.
        ServiceProvider.get<FriendService>().getDistanceTo(friend.location)?.let { distance ->
            distanceString = when {
                // show as whole km
                distance >= 5000 -> (distance / 1000).toString() + ctx.getString(R.string.general_units_distance_km)
                // show as m
                else -> distance.toString() + ctx.getString(R.string.general_units_distance_m)
            }
        }

        val color = StyleUtil.getColorFromStyle(ctx, R.style.overlay_livelocation_subtitle, android.R.attr.textColor, Color.BLACK)

        requireView().findViewById<SimplePoiView>(R.id.poi_view).findViewById<TextView>(R.id.txt_body).setTextColor(color)
        // Fills the {time} and {distance} placeholders of the status string.
        requireView().findViewById<SimplePoiView>(R.id.poi_view).findViewById<TextView>(R.id.txt_body).text = getString(R.string.friendfinder_item_status_distance)
                .replace("{time}", timeSinceUpdate(friend.updateTimestamp))
                .replace("{distance}", distanceString)


        // Picasso loads the avatar asynchronously into the POI image.
        Picasso.get().load(friend.avatarUrl).into(requireView().findViewById<SimplePoiView>(R.id.poi_view).findViewById<ImageView>(R.id.img_poi))

        requireView().findViewById<BookmarkPoiButton>(R.id.btn_favorite).isEnabled = false

        requireView().findViewById<BookmarkPoiButton>(R.id.btn_favorite).setImageResource(R.drawable.ico_locate_new)

        requireView().findViewById<ImageView>(R.id.poi_btn_more).visibility = View.GONE

        requireView().findViewById<RichTextWebView>(R.id.webviewDetail).visibility = View.GONE

        requireView().findViewById<NoveButton>(R.id.bg).visibility = View.GONE

        showDetailContainer(ctx, animated)
    }

    /**
     * Picks the largest unit with a whole count of at least 1; seconds are shown only from 30. For
     * example, d = 5,400,000 gives 0 days and 1 hour, so "1" plus the hour unit and the suffix. d
     * = 20,000 or a future timestamp gives "just now". Returns an empty string without a context.
     */
    private fun timeSinceUpdate(timestamp: Long): String {
        val ctx = context ?: return ""

        // Elapsed milliseconds; integer division below truncates each count.
        val d = System.currentTimeMillis() - timestamp
        val t_d = 86400000 // mseconds per day
        val t_h = 3600000
        val t_m = 60000
        val t_s = 1000
        return when {
            // xx d ago
            d/t_d > 0   -> "${(d/t_d)}" + ctx.getString(R.string.general_units_time_d) + " " + ctx.getString(R.string.friendfinder_item_status_timeago_suffix)
            d/t_h > 0   -> "${(d/t_h)}" + ctx.getString(R.string.general_units_time_h) + " " + ctx.getString(R.string.friendfinder_item_status_timeago_suffix)
            d/t_m > 0   -> "${(d/t_m)}" + ctx.getString(R.string.general_units_time_m) + " " + ctx.getString(R.string.friendfinder_item_status_timeago_suffix)
            d/t_s >= 30 -> "${(d/t_s)}" + ctx.getString(R.string.general_units_time_s) + " " + ctx.getString(R.string.friendfinder_item_status_timeago_suffix)
            else        -> ctx.getString(R.string.general_units_time_justnow)
        }
    }

    /**
     * Clears the selection marker and POI, then slides the container down by its height and hides
     * it.
     */
    override fun deselectPoi() {
        selectedMarker?.remove()
        selectedMarker = null
        selectedPoi = null

        setHeight(requireView().findViewById<FrameLayout>(R.id.poi_container), ScreenUtils.dp2px(requireContext(), poiDetailHeight).toInt())

        ViewCompat.animate(requireView().findViewById<FrameLayout>(R.id.poi_container))
            .translationY(requireView().findViewById<FrameLayout>(R.id.poi_container).height.toFloat())
            .setDuration(250)
            .setStartDelay(0)
            .setInterpolator(OvershootInterpolator())
            .withEndAction {
                requireView().findViewById<FrameLayout>(R.id.poi_container)?.let {
                    it.visibility = View.GONE
                }
                // Map padding is restored to the window insets only when the parent is a
                // MapSelectorFragment and the fragment still has a context.
                context?.let {
                    if (parentFragment is MapSelectorFragment) {
                        map?.setPadding(0, windowInsets.top, 0, windowInsets.bottom)
                    }
                }
            }
    }


    companion object {
        /**
         * Arguments key read in onMapReady; missing means true.
         */
        const val ARG_SHOW_POI = "Arguments.HidePOI"
        /**
         * Log tag used when the heat map cannot be enabled.
         */
        private const val TAG = "MapFragment"
    }
}
