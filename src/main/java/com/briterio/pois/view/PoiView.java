/*
 * Pairs IBindableView's Poi binding with setCategory, through which the view receives the Category
 * it draws from.
 */
package com.briterio.pois.view;

import co.selrania.android.collections.bindable.view.IBindableView;

import com.briterio.pois.model.database.entity.Category;
import com.briterio.pois.model.database.entity.Poi;

/**
 * A view that shows a point of interest in the colour and icon of its category.
 */
public interface PoiView extends IBindableView<Poi> {

    void setCategory(Category category);
}
