/*
 * Routes URIs whose host is "schedule" to the main tabbed activity and reports the schedule module
 * as the active menu item. Any other host returns false so another handler can take it.
 */
package com.briterio.schedule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.briterio.base.CoreApp;
import com.briterio.base.INavigationManager;
import com.briterio.base.tabs.MainActivity;

public class NavigationManager implements INavigationManager {

    @Override
    public boolean handle(Context context, Uri uri, Bundle bundle, View... sharedView) {
        // The match is on the host only, so any path or query under schedule is accepted.
        if("schedule".equals(uri.getHost())){

            Intent intent = getIntent(context, uri, bundle);

            CoreApp application = (CoreApp) context.getApplicationContext();
            // The menu item change is announced before the activity starts.
            application.announceMenuitemChange("com.briterio.schedule");

            // The two-argument startActivity with an options bundle exists only from API 16. Older
            // devices, and calls with no bundle, use the plain form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || bundle == null)
                context.startActivity(intent);
            else
                context.startActivity(intent, bundle);

            return true;
        }
        return false;
    }

    @Override
    public Intent getIntent(Context context, Uri uri, Bundle bundle) {
        // The bundle is ignored, and every schedule URI opens MainActivity with the URI attached
        // as data.
        return new Intent(context, MainActivity.class).setData(uri);
    }
}
