/*
 * Configures AbstractPoiView for partner rows through two overrides: the image is as wide as the
 * screen in pixels, and coloriseNearbyText returns false so the nearby text is not recoloured.
 */
package com.briterio.pois.view;

import android.content.Context;
import android.util.AttributeSet;

import co.selrania.android.application.util.ScreenUtils;

/**
 * A row of a partner's point of interest, over its background image; its text keeps the layout's
 * colour so that it stays readable on the image.
 */
public class PartnerPoiView extends AbstractPoiView {

    public PartnerPoiView(Context context) {
        super(context);
    }

    public PartnerPoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getImageSizePx() {
        return ScreenUtils.getWidthPx(getContext());
    }

    @Override
    protected boolean coloriseNearbyText() {
        return false;
    }
}
