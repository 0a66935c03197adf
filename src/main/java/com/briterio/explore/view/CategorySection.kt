package com.briterio.explore.view

import co.selrania.android.collections.bindable.adapters.grouped.Group
import co.selrania.android.collections.collections.observable.ArrayListObservable
import com.briterio.pois.model.database.entity.Category
import com.briterio.pois.model.database.entity.Poi

/** A category and its POIs: a header and the rows under it. */
class CategorySection(category: Category, pois: ArrayListObservable<Poi>) : Group<Category, ArrayListObservable<Poi>>(category, pois)
