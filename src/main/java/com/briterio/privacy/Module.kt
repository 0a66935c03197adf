/*
 * Gates the privacy intake: until the seen flag in this module's shared preferences is true, it
 * returns one mandatory first-time step, and after that it falls back to the IModule default.
 */
package com.briterio.privacy

import android.content.Context
import com.briterio.base.IModule
import com.briterio.intake.IntakeStep
import com.briterio.privacy.view.PrivacyIntakeFragment

class Module : IModule {
    override fun getIntakeSteps(context: Context): List<IntakeStep>? {

        val sharedPref = getModuleSharedPrefs(context)
        // A missing key reads as false, so a fresh install always gets the step.
        val seenTos = sharedPref.getBoolean(PREF_SEEN_INTAKE, false)

        if (!seenTos) {
            return listOf(IntakeStep(100, firstTime = true, optional = false, clazz = PrivacyIntakeFragment::class.java))
        }

        return super.getIntakeSteps(context)

    }


    companion object {
        const val PREF_SEEN_INTAKE = "Intake.Seen"
    }
}
