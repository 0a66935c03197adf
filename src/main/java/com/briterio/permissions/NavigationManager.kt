/*
 * Opens system settings pages for URIs whose host is permissions. The /notifications path goes to
 * this app's notification settings on Android 8.0 and later and to its app details page before
 * that, and /location always goes to the app details page. handle returns true only when it
 * started an activity, and getIntent always returns null, so these links work only through handle.
 */
package com.briterio.permissions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.briterio.base.INavigationManager

class NavigationManager : INavigationManager {

    companion object {

        const val HOST_PERMISSIONS = "permissions"

    }


    override fun handle(context: Context, uri: Uri, options: Bundle?, vararg transitionViews: View): Boolean {

        return if (HOST_PERMISSIONS == uri.host)
        {
            val intent = when(uri.path)
            {
                "/notifications"-> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
                        // an Activity.
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    } else {
                        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            data = Uri.parse("package:" + context.packageName)
                        }
                    }
                }
                "/location"-> {
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        data = Uri.parse("package:" + context.packageName)
                    }
                }
                else -> {
                    null
                }
            }

            if (intent != null) {

                context.startActivity(intent)

            }

            // An unknown path such as /camera yields false even though the host matched.
            null != intent
        }
        else
        {
            false
        }
    }

    override fun getIntent(context: Context, uri: Uri, options: Bundle?): Intent? {

        return null

    }
}
