/*
 * Every public method forwards its name and argument pairs to event or view. Those pick the type
 * and the title key, and track turns the pairs into an ordered string map for Analytics.track.
 * Analytics creates the single instance. The nested enums fix the values a property may take.
 */
package com.briterio.base.analytics

import java.util.Locale

/**
 * The app's analytics events. Each call becomes one event, named as the call in snake case
 * (trackLineupPickDay → "lineup_pick_day"), of type "view" for screens and "event" otherwise, with
 * its arguments as properties (missing ones left out) and its title under "view_title" or
 * "event_title"; [Analytics] hands it to every tracker.
 */
class BriterioAnalytics internal constructor() {

    /**
     * Enum properties go out as their names in lower case, such as STATIC_MAP as "static_map".
     */
    enum class PermissionAcceptedPermissionType { LOCATION }
    enum class PermissionDeclinedPermissionType { LOCATION }
    enum class TutorialViewScreenName { CALENDAR, LINEUP, MAP, NEWSFEED, POI_LIST, REORDER, SCHEDULE }
    enum class DynamicMapSwitchModeMode { AR, STATIC_MAP, MAP }
    enum class ScheduleOrientationChangedOrientation { PORTRAIT, LANDSCAPE }
    enum class TicketAddFailedError { UNKNOWN_ERROR }

    // App
    fun trackAppLaunch(version: String?, battery: Int) = event("app_launch", "app_version" to version, "battery_level" to battery)
    /**
     * battery is an Int and never null, so battery_level is always sent; app_version is left out
     * when null.
     */
    fun trackAppForeground(version: String?, battery: Int) = event("app_foreground", "app_version" to version, "battery_level" to battery)
    fun trackAppBackground(version: String?, battery: Int) = event("app_background", "app_version" to version, "battery_level" to battery)
    fun trackAppVersionUpdated(version: String?, oldVersion: String?) = event("app_version_updated", "app_version" to version, "old_app_version" to oldVersion)
    fun trackMenuItemSelected(id: String?, title: String?) = event("menu_item_selected", "menu_item_id" to id, "menu_item_title" to title)
    /**
     * The push's four fields are each optional; only the title key and the fields that are given
     * are sent.
     */
    fun trackPushNotificationReceived(id: String?, title: String?, description: String?, source: String?) =
        event("push_notification_received", "push_id" to id, "push_title" to title, "push_description" to description, "push_source" to source)

    // Intake and accounts
    fun trackTermsConditionsView() = view("terms_conditions_view")
    /**
     * With no arguments the map holds only {event_title=accept_terms_conditions}.
     */
    fun trackAcceptTermsConditions() = event("accept_terms_conditions")
    fun trackLocationPermissionView() = view("location_permission_view")
    /**
     * Accepted and declined have separate enums, each holding only LOCATION, so both send
     * permission_type "location".
     */
    fun trackPermissionAccepted(permissionType: PermissionAcceptedPermissionType) = event("permission_accepted", "permission_type" to permissionType)
    fun trackPermissionDeclined(permissionType: PermissionDeclinedPermissionType) = event("permission_declined", "permission_type" to permissionType)
    fun trackAccountLoginView() = view("account_login_view")
    fun trackAccountLoginStart(provider: String?) = event("account_login_start", "provider" to provider)
    fun trackAccountLoginViewClose() = event("account_login_view_close")
    /**
     * A view event: the name goes under view_title and the type is "view"; POI_LIST, for example,
     * is sent as screen_name "poi_list".
     */
    fun trackTutorialView(screenName: TutorialViewScreenName) = view("tutorial_view", "screen_name" to screenName)

    // Artists and performances
    fun trackArtistsView() = view("artists_view")
    fun trackArtistSelected(name: String?, id: String?) = event("artist_selected", "artist_name" to name, "artist_id" to id)
    fun trackArtistDetailView(name: String?, id: String?) = view("artist_detail_view", "artist_name" to name, "artist_id" to id)
    fun trackArtistClickSocialLink(name: String?, id: String?, link: String?) = event("artist_click_social_link", "artist_name" to name, "artist_id" to id, "link" to link)
    fun trackArtistFavouriteAdd(name: String?, id: String?) = event("artist_favourite_add", "artist_name" to name, "artist_id" to id)
    fun trackArtistFavouriteRemove(name: String?, id: String?) = event("artist_favourite_remove", "artist_name" to name, "artist_id" to id)
    /**
     * Performance events name the artist but give the performance's id, not the artist's.
     */
    fun trackPerformanceSelected(name: String?, id: String?) = event("performance_selected", "artist_name" to name, "performance_id" to id)
    fun trackPerformanceBookmarkAdd(name: String?, id: String?) = event("performance_bookmark_add", "artist_name" to name, "performance_id" to id)
    fun trackPerformanceBookmarkRemove(name: String?, id: String?) = event("performance_bookmark_remove", "artist_name" to name, "performance_id" to id)
    fun trackMyBookmarkedPerformancesView() = view("my_bookmarked_performances_view")

    // Days: the date is ddMMyyyy
    fun trackLineupView(dayId: String?, dayName: String?, date: String?) = view("lineup_view", *day(dayId, dayName, date))
    fun trackLineupPickDay(dayId: String?, dayName: String?, date: String?) = event("lineup_pick_day", *day(dayId, dayName, date))
    fun trackCalendarView(dayId: String?, dayName: String?, date: String?) = view("calendar_view", *day(dayId, dayName, date))
    fun trackCalendarPickDay(dayId: String?, dayName: String?, date: String?) = event("calendar_pick_day", *day(dayId, dayName, date))
    fun trackScheduleView(dayId: String?, dayName: String?, date: String?) = view("schedule_view", *day(dayId, dayName, date))
    fun trackSchedulePickDay(dayId: String?, dayName: String?, date: String?) = event("schedule_pick_day", *day(dayId, dayName, date))
    fun trackScheduleEditStageSelect() = event("schedule_edit_stage_select")
    fun trackScheduleOrientationChanged(orientation: ScheduleOrientationChangedOrientation) = event("schedule_orientation_changed", "orientation" to orientation)

    // Places and maps
    fun trackPoiSelected(name: String?, id: String?) = event("poi_selected", "poi_name" to name, "poi_id" to id)
    fun trackPoiBookmarkAdd(name: String?, id: String?) = event("poi_bookmark_add", "poi_name" to name, "poi_id" to id)
    fun trackPoiBookmarkRemove(name: String?, id: String?) = event("poi_bookmark_remove", "poi_name" to name, "poi_id" to id)
    fun trackMyBookmarkedPoisView() = view("my_bookmarked_pois_view")
    fun trackPoiCategorySelected(name: String?, id: String?) = event("poi_category_selected", "category_name" to name, "category_id" to id)
    fun trackDynamicMapMapView() = view("dynamic_map_map_view")
    fun trackDynamicMapSwitchMode(mode: DynamicMapSwitchModeMode) = event("dynamic_map_switch_mode", "mode" to mode)
    /**
     * Region ids are Int and go out through toString, so id 7 becomes "7"; a null id is left out.
     */
    fun trackRegionOnEnter(id: Int?, name: String?) = event("region_on_enter", "region_id" to id, "region_name" to name)
    fun trackRegionOnExit(id: Int?, name: String?) = event("region_on_exit", "region_id" to id, "region_name" to name)

    // Other screens
    fun trackNewsFeedView() = view("news_feed_view")
    fun trackPracticalView(id: String?, title: String?) = view("practical_view", "practical_id" to id, "practical_title" to title)
    fun trackSponsorsView() = view("sponsors_view")
    fun trackSettingsView() = view("settings_view")
    fun trackSearchView() = view("search_view")
    fun trackPlaylistsView() = view("playlists_view")
    /**
     * The title is sent before the id, in the order the pairs are given.
     */
    fun trackPlaylistDetailView(title: String?, id: String?) = view("playlist_detail_view", "playlist_title" to title, "playlist_id" to id)

    // Tickets
    fun trackTicketAddSuccess(code: String?, email: String?, identifier: String?) = event("ticket_add_success", "ticket_code" to code, "email" to email, "identifier" to identifier)
    /**
     * The only error value is UNKNOWN_ERROR, which is sent as "unknown_error".
     */
    fun trackTicketAddFailed(code: String?, error: TicketAddFailedError) = event("ticket_add_failed", "ticket_code" to code, "error" to error)
    fun trackTicketAddValidation(code: String?, text: String?) = event("ticket_add_validation", "ticket_code" to code, "text" to text)

    /**
     * Returns an array so that it can be spread into the vararg of event or view.
     */
    private fun day(dayId: String?, dayName: String?, date: String?) = arrayOf("day_id" to dayId, "day_name" to dayName, "date" to date)

    /**
     * The vararg arrives as an array and is passed on whole to track.
     */
    private fun event(name: String, vararg properties: Pair<String, Any?>) = track(name, EVENT, "event_title", properties)

    private fun view(name: String, vararg properties: Pair<String, Any?>) = track(name, VIEW, "view_title", properties)

    private fun track(name: String, type: String, titleKey: String, properties: Array<out Pair<String, Any?>>) {
        // The title goes in first, so a pair using the same key as the title key would overwrite
        // it; linkedMapOf keeps this order for the trackers.
        val map = linkedMapOf(titleKey to name)
        for ((key, value) in properties) {
            // Null values are skipped rather than sent as "null". Enum names are lowered with
            // Locale.ROOT, so the result does not change with the device's language. For
            // trackRegionOnEnter(7, null) the map is {event_title=region_on_enter, region_id=7}.
            if (value != null) map[key] = if (value is Enum<*>) value.name.lowercase(Locale.ROOT) else value.toString()
        }
        // Analytics.track is package-private and reachable here because this class is in the same
        // package.
        Analytics.track(name, type, map)
    }

    /**
     * These two strings are the type handed to each tracker, beside the data platform copy of the
     * event.
     */
    companion object {
        const val EVENT = "event"
        const val VIEW = "view"
    }
}
