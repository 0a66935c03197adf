package com.briterio.intake

/**
 * A page that a module asks the intake to show, placed by [order] among the steps of all modules;
 * [firstTime] marks a page of the first start, [optional] one the user may skip, and [clazz] is the
 * page's fragment.
 */
data class IntakeStep(val order: Int, val firstTime: Boolean, val optional: Boolean, val clazz: Class<out IntakeFragment>)
