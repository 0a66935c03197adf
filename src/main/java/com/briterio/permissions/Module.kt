/*
 * Adds the location intake page to the intake flow until the seen flag is stored in this module's
 * preferences, then falls back to the IModule default steps.
 */
package com.briterio.permissions

import android.content.Context
import com.briterio.base.IModule
import com.briterio.intake.IntakeStep
import com.briterio.permissions.view.LocationIntakeFragment

class Module : IModule {

	companion object {

		const val PREF_SEEN_INTAKE = "Intake.Seen"

	}


	override fun getIntakeSteps(context: Context): List<IntakeStep>? {

		if (!getModuleSharedPrefs(context).getBoolean(PREF_SEEN_INTAKE, false))
			return listOf(IntakeStep(300, true, true, LocationIntakeFragment::class.java))
		else
			return super.getIntakeSteps(context)

	}

}
