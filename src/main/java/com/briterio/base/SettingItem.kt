package com.briterio.base

import android.view.View

/** A module's row on the settings screen: shown in its [section], sorted by [order]. */
data class SettingItem(val order: Int, val section: String, val view: View)
