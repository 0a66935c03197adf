package com.briterio.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/** A module's handler of app links, found by CoreApp as the class {@code <module id>.NavigationManager}. */
public interface INavigationManager {

    /** @return whether the link was handled */
    boolean handle(Context context, Uri uri, Bundle options, View... transitionViews);

    /** @return the intent that opens the link, or null when this module does not open it */
    Intent getIntent(Context context, Uri uri, Bundle options);
}
