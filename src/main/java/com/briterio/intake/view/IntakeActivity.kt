/*
 * Builds the step list from the enabled modules when created and shows it in a ViewPager that
 * ignores touches. Pages advance only through moveToNextPage, which pages reach through
 * IntakeFragment. With no steps, or after the last step, it hands the launch intent's data and
 * extras to the home activity and finishes.
 */
package com.briterio.intake.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.briterio.BuildConfig
import com.briterio.base.IModule
import com.briterio.base.Modules
import com.briterio.base.R
import com.briterio.base.CoreApp
import com.briterio.base.view.CoreActivity
import com.briterio.intake.IntakeFragment
import com.briterio.intake.IntakeStep

/**
 * The intake: the pages that the enabled modules ask for (IModule.getIntakeSteps), in their order,
 * one after the other; past the last one the home screen opens with the launch link and extras.
 * The pages move on only when a page is done (the pager takes no swipes).
 */
class IntakeActivity : CoreActivity(), IntakeFragment.Host {

    private lateinit var steps: List<IntakeStep>
    private lateinit var pager: ViewPager

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intake_activity)
        steps = intakeSteps(this)
        // With no steps the return skips the pager setup and the activity finishes at once.
        if (steps.isEmpty()) return openHome()
        pager = findViewById(R.id.intakePager)
        // Consuming every touch turns swiping off.
        pager.setOnTouchListener { _, _ -> true }
        @Suppress("DEPRECATION")
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {
            override fun getCount() = steps.size
            // The step's class needs a public no-argument constructor, or newInstance throws.
            override fun getItem(position: Int): Fragment = steps[position].clazz.newInstance()
        }
    }

    override fun moveToNextPage(): Boolean {
        // Example: with 3 steps, page 1 moves on to page 2, while page 2 opens home and returns
        // false.
        if (pager.currentItem + 1 < steps.size) {
            pager.currentItem = pager.currentItem + 1
            return true
        }
        openHome()
        return false
    }

    private fun openHome() {
        val home = CoreApp.from(this).homeActivityClass
        // putExtras copies every extra of the launch intent.
        startActivity(Intent(this, home).setData(intent.data).putExtras(intent))
        finish()
    }

    /**
     * intakeSteps asks every module again on each call, and a module without an IModule feature
     * adds no steps. sortedBy is stable, so steps with equal order keep their module order.
     */
    companion object {

        /** The steps of every enabled module, by order. */
        private fun intakeSteps(context: Context): List<IntakeStep> = BuildConfig.AVAILABLE_MODULES
            .filter { !Modules.moduleIsDisabled(it) }
            .mapNotNull { CoreApp.from(context).getModuleFeature(it, IModule::class.java) }
            .flatMap { it.getIntakeSteps(context) }
            .sortedBy { it.order }

        /** Whether an enabled module has an intake page to show. */
        @JvmStatic
        fun shouldShowIntake(context: Context): Boolean = intakeSteps(context).isNotEmpty()
    }
}
