package com.briterio.facebookconnect.presenter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.presenter.Presenter
import com.briterio.facebookconnect.model.manager.UserManager
import com.briterio.facebookconnect.view.FacebookIntakeFragment
import com.briterio.facebookconnect.view.ILoginActivity.EventsListener
import com.briterio.facebookconnect.view.settings.FacebookLoginActivity

/**
 * Handles the login and skip actions of the Facebook intake screen.
 */
class IntroPresenter : Presenter<FacebookIntakeFragment>(), EventsListener {

    /**
     * This only records the login. The page moves on at the next attach, if the fragment is
     * visible then.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hasLoggedIn = true
        }

    }
    private lateinit var userManager: UserManager
    private var hasLoggedIn = false
    private var hasLoginStarted = false

    override fun onViewAttached(view: FacebookIntakeFragment) {
        super.onViewAttached(view)

        view.setEventsListener(this)

        userManager = DataProviders.from(view).get(UserManager::class.java)
        // The receiver is registered on every attach. It is unregistered on detach unless a login
        // has started since this attach.
        userManager.subscribeOnLogin(mReceiver)
        hasLoginStarted = false

        if (hasLoggedIn && view.userVisibleHint) {
            notifyLoginState()
        }
    }

    override fun onViewDetached() {
        // After a login starts, the receiver stays registered across the detach caused by
        // FacebookLoginActivity covering the fragment. This lets the login broadcast still set
        // hasLoggedIn.
        if (!hasLoginStarted) {
            userManager.unsubscribeOnLogin(mReceiver)
        }
        super.onViewDetached()
    }

    private fun notifyLoginState() {
        // The page change is posted, so it runs after the current callback. The view may be gone
        // by then, which is why getView() is checked again inside.
        getView()?.view?.post {
            // We may already have another fragment to display right now. If not, finish the Activity.
            if (getView()?.moveToNextPage() != true) {
                getView()?.activity?.finish()
            }
        }
    }

    override fun onLogin() {
        val fragment = getView() ?: return
        Analytics.getAnalytics().trackAccountLoginStart("facebook")
        // This is set before startActivity, so the detach that follows keeps the receiver.
        hasLoginStarted = true
        fragment.startActivity(Intent(fragment.activity, FacebookLoginActivity::class.java))
    }

    override fun onSkip() {
        getView() ?: return
        Analytics.getAnalytics().trackAccountLoginViewClose()
        notifyLoginState()
    }
}
