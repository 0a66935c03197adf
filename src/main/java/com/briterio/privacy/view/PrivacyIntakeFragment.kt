/*
 * Shows the terms and privacy consent page within the intake flow. Accept only advances when the
 * checkbox view is selected. It then records analytics and sets the seen flag that the privacy
 * Module reads, so the step is not offered again. Without the tick, a dialog offers to open
 * TermsActivity instead.
 */
package com.briterio.privacy.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import co.selrania.android.ui.text.SpannableStringBuilder
import co.selrania.android.ui.util.onClick
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.analytics.Analytics
import com.briterio.intake.IntakeFragment
import com.briterio.privacy.Module
import com.briterio.privacy.R
import kotlinx.android.synthetic.main.privacy_intake_fragment.*

class PrivacyIntakeFragment : IntakeFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.privacy_intake_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // customise buttons
        btnPrivacyCheckbox.onClick {
            // The selected state doubles as the consent flag, and each tap flips it.
            btnPrivacyCheckbox.isSelected = !btnPrivacyCheckbox.isSelected
        }

        btnAccept.onClick {
            if (btnPrivacyCheckbox.isSelected) {
                super.moveToNextPage()

                Analytics.getAnalytics().trackAcceptTermsConditions()

                // Looks up the privacy module through CoreApp and writes the same preference key
                // that Module.getIntakeSteps checks; if any link in the safe-call chain is null,
                // nothing is written.
                CoreApp.from(it.context).getModuleFeature("com.briterio.privacy", IModule::class.java)?.getModuleSharedPrefs(it.context)?.edit()?.putBoolean(Module.PREF_SEEN_INTAKE, true)?.apply()
            }
            else {
                // The negative button opens the terms, while the positive one only dismisses the
                // dialog.
                AlertDialog.Builder(view.context, R.style.AppDialog)
                        .setTitle(R.string.privacy_alert_consent_title)
                        .setMessage(R.string.privacy_alert_consent_body)
                        .setNegativeButton(R.string.privacy_alert_consent_btn_read) { _, _ ->
                            startActivity(Intent(context, TermsActivity::class.java))
                        }
                        .setPositiveButton(R.string.privacy_alert_consent_btn_cancel, null)
                        .show()
            }
        }

        // Underlines the privacy statement label so it reads as a link.
        btnPrivacy.text = SpannableStringBuilder(requireContext(), getString(R.string.accept_terms_link_privacy_statement)).underline().build()

        btnPrivacy.onClick {
            startActivity(Intent(context, TermsActivity::class.java))
        }
    }

    // Tracks the view only when this page becomes visible, not when it is created.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Analytics.getAnalytics().trackTermsConditionsView()
        }
    }



}
