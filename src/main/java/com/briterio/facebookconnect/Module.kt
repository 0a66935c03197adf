/*
 * Hooks the Facebook connect feature into the app's module lifecycle. Plain creation sets the
 * Facebook app id from CoreApp and may initialize the SDK. Creation with UI has UserManager
 * refresh any stored token on an IO thread and ignores the outcome.
 */
package com.briterio.facebookconnect

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.model.provider.DataProviders
import com.briterio.facebookconnect.model.manager.UserManager
import com.briterio.intake.IntakeStep
import com.facebook.FacebookSdk
import rx.Subscriber
import rx.schedulers.Schedulers

class Module : IModule {

    companion object {
        /**
         * Preference key that FacebookIntakeFragment sets to true when login or skip is tapped.
         */
        const val PREF_SEEN_INTAKE = "Intake.Seen"
    }

    override fun onCreate(context: Context) {
        super.onCreate(context)
        // Set first, so the sdkInitialize call below sees this id.
        FacebookSdk.setApplicationId(CoreApp.from(context).facebookAppId)

        // Initialize the Facebook SDK as soon as a running process other than the main one is found
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (procInfo in am.runningAppProcesses) {
            // TextUtils.equals tolerates null names. The main process is named after the package,
            // so a process such as "<package>:remote" triggers initialization.
            if (!TextUtils.equals(procInfo.processName, context.packageName)) {
                FacebookSdk.sdkInitialize(context)
                // Stops the scan, so initialization runs at most once here.
                break
            }
        }

    }

    override fun getIntakeSteps(context: Context): List<IntakeStep> {
        getModuleSharedPrefs(context)
        return super.getIntakeSteps(context)
    }

    override fun onCreateWithUi(context: Context) {
        super.onCreateWithUi(context)
        val userManager = DataProviders.from(context).get(UserManager::class.java)
        // If there's a token we refresh its validity
        val token = userManager.token
        if (token.exists()) {
            val observable = userManager.refreshTokenObservable()
            observable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<Any?>() {
                    override fun onCompleted() {
                    }

                    // A failed refresh is ignored
                    override fun onError(e: Throwable) {
                    }

                    override fun onNext(t: Any?) {
                    }
                })
        }
    }

}
