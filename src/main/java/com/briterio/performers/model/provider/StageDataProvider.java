/*
 * Keeps a local database of stages in step with a remote paged stage service, and serves stage
 * lists from that database in a user-configured order. onCreate must run first because it creates
 * the service that sync() uses. sync() walks the result pages: it removes deleted or unpublished
 * stages, and it cleans the colour of the others before saving them. Once the paged call
 * completes, it sends the ACTION broadcast locally. Receivers registered through subscribe() can
 * reload on that broadcast. Every read method except getAllStagesForDay passes its result through
 * sort(), which applies the order stored in UserPreferences.
 */
package com.briterio.performers.model.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.selrania.android.collections.collections.observable.CursorCollection;

import com.briterio.base.model.api.Api;
import com.briterio.base.model.api.ApiResult;
import com.briterio.base.model.api.PagedCall;
import com.briterio.base.model.preferences.UserPreferences;
import com.briterio.base.model.provider.DBDataProvider;
import com.briterio.performers.model.api.StageService;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.database.entity.Stage;
import com.briterio.performers.model.database.repository.StageRepository;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import retrofit2.Call;

public class StageDataProvider extends DBDataProvider {

    // BroadCast
    public static final String ACTION = StageDataProvider.class.getName();
    /**
     * Matches only the ACTION broadcast sent when sync() completes; subscribe() registers
     * receivers with it.
     */
    public static final IntentFilter INTENT_FILTER = new IntentFilter(ACTION);

    private StageService mStageService;

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // sync() depends on this field, so calling it before onCreate would fail when the first
        // page is requested.
        mStageService = Api.get(getContext()).create(StageService.class);

        // Cache some repositories
        getStageRepository();
        getRepository(Performance.class);
        getRepository(Artist.class);
    }

    public void sync() {

        final String festivalId = Api.festival(getContext());
        final String editionId = Api.edition(getContext());
        final String childEdition = Api.childEdition(getContext());

        new PagedCall<Stage>() {
            @Override
            protected Call<ApiResult<Stage>> onCall(int page) {
                // The first page is requested without a page number and later pages pass theirs,
                // e.g. page 3 sends 3; each page asks for up to 100 stages.
                Integer pageNumber = page == 1 ? null : Integer.valueOf(page);
                return mStageService.getStages(festivalId, editionId, childEdition, 100, pageNumber);
            }

            @Override
            protected boolean onReceivedObject(Stage object, Calendar calendar) {
                // A stage that is deleted or unpublished is removed locally, but only a deletion
                // announces its date, because an unpublished stage has no deleted_at to report.
                if (object.deleted_at != null || !object.published) {

                    if (object.deleted_at != null) {
                        announceModificationDate(object.deleted_at);
                    }

                    getStageRepository().deleteById(object.getId());
                } else {
                    announceModificationDate(object.modified_at);

                    // Colours are trimmed and given a leading "#", e.g. " ff0000" becomes
                    // "#ff0000". Anything Color.parseColor rejects, and any empty value, is stored
                    // as null, so readers never receive an unparseable colour.
                    if (!TextUtils.isEmpty(object.color)) {
                        object.color = object.color.trim();
                        if (!object.color.startsWith("#")) {
                            object.color = "#" + object.color;
                        }
                        try {
                            Color.parseColor(object.color);
                        } catch (Exception e) {
                            object.color = null;
                        }
                    } else {
                        object.color = null;
                    }
                    getStageRepository().addOrUpdate(object);
                }
                // The deletion date is compared if one is set, otherwise the modification date;
                // the result is returned to PagedCall.
                final String time = TextUtils.isEmpty(object.deleted_at) ? object.modified_at : object.deleted_at;
                return isDateBeforeModifiedDate(time, calendar);
            }


            @Override
            protected void onFailure(int id, Exception ex) {
                super.onFailure(id, ex);
            }

            @Override
            protected void onCompleted() {
                super.onCompleted();
                // Sent after every page is handled, so subscribers reload only once the whole sync
                // has finished.
                Intent intent = new Intent(ACTION);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

        }.start(getContext(), Stage.class, "stages");
    }

    ////////////////////////
    // Stages
    ////////////////////////

    private StageRepository getStageRepository() {
        return (StageRepository) getRepository(Stage.class);
    }

    public List<Stage> getAll() {
        return sort(getStageRepository().findAll());
    }

    public List<Stage> findAllWithPerformanceForDay(int day) {
        return sort(getStageRepository().getObjectListFromCursor(getStageRepository().cursorFindAllWithPerformanceForDay(day)));
    }

    /**
     * Copies the cursor rows into a Vector so that the in-place sort below can work on them.
     */
    private List<Stage> sort(CursorCollection<Stage> c) {
        Vector<Stage> results = new Vector<>(c.size());
        for (Stage s : c) {
            results.add(s);
        }
        return sort(results);
    }

    private List<Stage> sort(List<Stage> origin) {

        // See if we have a configured stage order
        final Map<String, Integer> orderMap;
        // Maps each stage id to its position in the saved order, skipping empty entries; if an id
        // appears twice, its later position wins.
        String[] stageOrder = UserPreferences.getStagesOrder(getContext());
        orderMap = new HashMap<>(stageOrder.length);
        for (int i = 0; i < stageOrder.length; ++i) {
            if (!TextUtils.isEmpty(stageOrder[i])) {
                orderMap.put(stageOrder[i], i);
            }
        }

        Collections.sort(origin, new Comparator<Stage>() {
            @Override
            public int compare(Stage lhs, Stage rhs) {
                // Null stages sort before any non-null stage.
                if (lhs == null)
                    return -1;
                if (rhs == null)
                    return 1;

                Integer orderLhs = orderMap.get(lhs.getId());
                Integer orderRhs = orderMap.get(rhs.getId());
                int result;

                // Stages missing from the saved order come before configured ones. For example,
                // with order ["b","a"] and stages a, b and c, the result is c, b, a. Equal or
                // missing positions fall back to Stage.compareTo.
                if (orderLhs == null && orderRhs != null)
                    return -1;
                if (orderRhs == null && orderLhs != null)
                    return 1;

                result = orderLhs != null && orderRhs != null ? orderLhs.compareTo(orderRhs) : 0;

                if (result != 0) {
                    return result;
                }

                return lhs.compareTo(rhs);
            }
        });
        // The list passed in is sorted in place and returned, not copied.
        return origin;
    }

    public Stage find(String stageId) {
        return getStageRepository().findById(stageId);
    }

    public List<Stage> getStagesForDay(int dayId, String tagsFilter, String filterMode) {
        Cursor cursor = getStageRepository().cursorFindForDay(dayId, tagsFilter, filterMode);
        return sort(new CursorCollection<Stage>(getStageRepository(), cursor));
    }

    public List<Stage> getFavoriteStagesForDay(int dayId, Set<String> favorites, String tagsFilter, String filterMode) {
        Cursor cursor = getStageRepository().cursorFindFavoritesForDay(dayId, favorites, tagsFilter, filterMode);
        return sort(new CursorCollection<Stage>(getStageRepository(), cursor));
    }

    /**
     * Unlike the other day queries, this result is left in repository order and not passed through
     * sort().
     */
    public List<Stage> getAllStagesForDay(int dayId, String tagsFilter, String filterMode) {
        return getStageRepository().getObjectListFromCursor(getStageRepository().cursorFindAllForDay(dayId, tagsFilter, filterMode));
    }

    /**
     * Register BroadCast receiver
     *
     * @param receiver
     */
    public void subscribe(BroadcastReceiver receiver) {
        // Uses the same LocalBroadcastManager that sync() broadcasts on; each receiver should
        // later be passed to unsubscribe().
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, INTENT_FILTER);
    }

    /**
     * Remove BroadCast receiver
     *
     * @param receiver
     */
    public void unsubscribe(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

}
