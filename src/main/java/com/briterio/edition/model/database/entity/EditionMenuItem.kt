package com.briterio.edition.model.database.entity

import co.selrania.android.orm.type.ImageSet

/**
 * An item of an edition's menu (the main screen's tabs): its [title], its bundled icon
 * `ico_menu_<icon_name>` or remote icon [icon_url], its place [order], the [module] it belongs to
 * (hidden while that module is disabled) and where it leads ([link]).
 */
data class EditionMenuItem(
    var id: Int = 0,
    var title: String? = null,
    var icon_name: String? = null,
    var icon_url: ImageSet? = null,
    var order: Int = 0,
    var module: String? = null,
    var link: ItemLink? = null
)
