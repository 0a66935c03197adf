/*
 * Shows the Facebook intake screen and forwards its login and skip taps to an EventsListener,
 * which IntroPresenter sets to itself when attached. Each tap also marks the intake seen in the
 * module's shared prefs. The presenter is attached in onResume and given null in onPause, so it
 * sees the fragment only while resumed.
 */
package com.briterio.facebookconnect.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.selrania.android.ui.util.onClick
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.analytics.Analytics
import com.briterio.base.util.StyleUtil
import com.briterio.facebookconnect.Module
import com.briterio.facebookconnect.R
import com.briterio.facebookconnect.presenter.IntroPresenter
import com.briterio.intake.IntakeFragment
import kotlinx.android.synthetic.main.fbconnect_intake_fragment.*

class FacebookIntakeFragment : IntakeFragment() {

    // Null until the presenter attaches. A tap then does nothing but still marks the intake seen.
    private var listener: ILoginActivity.EventsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fbconnect_intake_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the top padding changes, to clear the status bar.
        container.setPadding(
            container.paddingLeft,
            StyleUtil.getStatusBarPadding(view.context),
            container.paddingRight,
            container.paddingBottom
        )

        // actions
        btnLogin.onClick {
            listener?.onLogin()
            setIntakeSeen()
        }
        btnSkip.onClick {
            listener?.onSkip()
            setIntakeSeen()
        }

        Analytics.getAnalytics().trackAccountLoginView()
    }

    private fun setIntakeSeen() {
        // Without a context, such as when the fragment is detached, the flag is not saved.
        val context = context ?: return
        val module = CoreApp.from(context).getModuleFeature<IModule>("com.briterio.facebookconnect", IModule::class.java)
        if(module != null) {
            val prefs = module.getModuleSharedPrefs(context)
            prefs?.edit()?.putBoolean(Module.PREF_SEEN_INTAKE, true)?.apply()
        }
    }

    override fun onResume() {
        super.onResume()
        mPresenter.attachView(this)
    }

    override fun onPause() {
        mPresenter.attachView(null)
        super.onPause()
    }

    fun setEventsListener(listener: ILoginActivity.EventsListener?) {
        this.listener = listener
    }

    companion object {
        /**
         * One presenter is shared by every instance, so its login state outlives each fragment.
         */
        private val mPresenter = IntroPresenter()
    }
}
