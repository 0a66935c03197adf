/*
 * All of the setup runs in setContentView(int); the other overloads skip it. Subclasses set
 * mIsTopLevel before calling it and override onSetContentPadding to pad their content.
 */
package com.briterio.base.view;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import co.selrania.android.ui.util.ViewUtilsKt;

import com.briterio.base.R;

/**
 * A screen of details with a toolbar that holds its title (id {@code txt_toolbar_title}). Below the
 * top level ({@link #mIsTopLevel} false) the toolbar has a back button. Once the toolbar is laid out,
 * {@link #onSetContentPadding} gives the room the toolbar and the bottom system bar take.
 */
public class CoreDetailActivity extends CoreActivity {

    protected boolean mIsTopLevel = true;
    protected TextView mToolbarTitle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injectViews();
        mToolbarTitle = findViewById(R.id.txt_toolbar_title);
        Toolbar toolbar = getToolbar();
        // A layout without a toolbar gets no back button and no padding callback.
        if (toolbar == null) {
            return;
        }
        if (!mIsTopLevel) {
            toolbar.setNavigationIcon(R.drawable.ico_back_bidirection);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        ViewUtilsKt.afterLayout(toolbar, v -> {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(v);
            // The insets are null while the view is detached, which gives 0. Example: a 168 px
            // toolbar over a 126 px navigation bar calls onSetContentPadding(168, 126).
            onSetContentPadding(v.getHeight(), insets == null ? 0 : insets.getSystemWindowInsetBottom());
            // The callback is a Kotlin function, so Java returns null for its Unit result.
            return null;
        });
    }

    public void setToolbarTitle(String title) {
        // The custom title view takes precedence. The toolbar's own title is used only without it,
        // and with neither the title is not shown.
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(title);
        } else if (getToolbar() != null) {
            getToolbar().setTitle(title);
        }
    }

    /**
     * @param toolbarMaxOffset the height the toolbar takes at the top
     * @param bottomPadding    the height of the system bar at the bottom
     */
    protected void onSetContentPadding(int toolbarMaxOffset, int bottomPadding) {
    }
}
