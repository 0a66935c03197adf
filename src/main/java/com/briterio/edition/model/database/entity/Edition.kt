/*
 * Holds an edition's settings as read from JSON and derives two views of them. getCurrentState
 * parses the start_date and end_date strings as ISO 8601 and compares the current time against
 * them. getActiveChildren keeps only the children that pass isCompatibleWithAppVersion for the
 * given context. enabled_menu_items is computed lazily on first read, so later changes to
 * menu_items do not reach it.
 */
package com.briterio.edition.model.database.entity

import android.content.Context
import co.selrania.android.orm.type.ISO8601Date
import co.selrania.android.orm.type.ImageSet
import com.briterio.base.Modules
import com.google.gson.annotations.SerializedName
import java.util.Calendar

/**
 * Equality, hashCode and copy use only these constructor properties, and is_default_child is read
 * from the JSON key is_default.
 */
data class Edition(
  var name: String? = null,
  var year: String? = null,

  var start_date: String? = null,
  var end_date: String? = null,
  var time_zone: String? = null,

  var ar_enabled: Boolean = false,

  var partner_uri: String? = null,
  var static_map_bg_color: String? = null,
  var static_map_image: ImageSet? = null,

  var playlist_uri: String? = null,

  var dates: List<EditionDate>? = null,

  var children: List<Edition>? = null,

  var edition_alias: String? = null,
  @JvmField var route_identifier: String? = null,
  var sns_topic_arn: String? = null,
  var has_profiles: Boolean = false,

  var menu_items: List<EditionMenuItem>? = null,
  var more_header_image: ImageSet? = null,
  var more_header_link: ItemLink? = null,

  var custom_fields: Map<String, Any>? = null,

  var splash_image: ImageSet? = null,
  var feed_background_image: ImageSet? = null,
  var feed_hero_image: ImageSet? = null,
  var feed_background_color: String? = null,

  var links: EditionLinks? = null,

  var priority: Int = 0,

  var app_icon: ImageSet? = null,

  @SerializedName("is_default") var is_default_child: Boolean? = false,

  var android_min_version: String? = null,
  var android_max_version: String? = null
) {
  enum class State {
    UNKNOWN,
    BEFORE,
    DURING,
    AFTER
  }

  // Menu items whose module is not disabled; kept out of serialization.
  @delegate:Transient
  val enabled_menu_items: List<EditionMenuItem> by lazy { menu_items?.filter { !Modules.moduleIsDisabled(it) } ?: emptyList() }

  fun getCurrentState(): State {
    // Copying the mutable properties into locals lets the null checks below smart-cast them.
    val start = start_date
    val end = end_date

    if (start == null || end == null)
      return State.UNKNOWN

    val now = System.currentTimeMillis()

    val startCal: Calendar
    val endCal: Calendar

    // Any parse failure yields UNKNOWN instead of throwing.
    try {
      startCal = ISO8601Date.ISO8601.toCalendar(start)
      endCal = ISO8601Date.ISO8601.toCalendar(end)
    } catch (ex: Exception) {
      return State.UNKNOWN
    }

    // Both bounds count as DURING: with start at 1000 ms and end at 2000 ms, a current time of
    // exactly 2000 gives DURING.
    return when {
      now < startCal.timeInMillis -> State.BEFORE
      endCal.timeInMillis < now -> State.AFTER
      else -> State.DURING
    }
  }

  /**
   * A null children list yields an empty list.
   */
  fun getActiveChildren(context: Context): List<Edition> = children?.filter { isCompatibleWithAppVersion(it, context) } ?: emptyList()
}
