/*
 * Configures AbstractPoiView for plain rows by setting the image size to 48dp converted to pixels
 * and truncated to an int.
 */
package com.briterio.pois.view;

import android.content.Context;
import android.util.AttributeSet;

import co.selrania.android.application.util.ScreenUtils;

/**
 * A row of a point of interest with its thumbnail.
 */
public class SimplePoiView extends AbstractPoiView {

    public SimplePoiView(Context context) {
        super(context);
    }

    public SimplePoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getImageSizePx() {
        return (int) ScreenUtils.dp2px(getContext(), 48f);
    }
}
