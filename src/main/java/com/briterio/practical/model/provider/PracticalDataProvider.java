package com.briterio.practical.model.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.selrania.android.collections.collections.observable.CursorCollection;
import co.selrania.android.orm.query.filter.EqualsFilter;
import co.selrania.android.orm.util.Order;
import co.selrania.android.orm.util.OrderBy;

import com.briterio.base.model.api.Api;
import com.briterio.base.model.api.ApiResult;
import com.briterio.base.model.api.PagedCall;
import com.briterio.base.model.provider.DBDataProvider;
import com.briterio.practical.model.entity.Practical;
import com.briterio.practical.model.repository.PracticalRepository;
import com.briterio.practical.model.rest.PracticalService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import retrofit2.Call;

/**
 * This provider provide a way to fetch and store the practical info data from the API to the device. The provider
 * sends a broadcast when the data has updated.
 */
public class PracticalDataProvider extends DBDataProvider {

    public static final String ACTION = "com.briterio.practical.model.provider.PracticalDataProvider";
    /**
     * Its action equals ACTION, so receivers added through subscribe get the broadcast sent after
     * a sync.
     */
    public static final IntentFilter INTENT_FILTER = new IntentFilter(ACTION);

    private PracticalService mDataService;

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // Must run before sync, which uses mDataService.
        mDataService = Api.get(getContext()).create(PracticalService.class);
    }

    /**
     * Get the repository for the {@link Practical} entity.
     *
     * @return Repository
     */
    private PracticalRepository getPracticalRepository() {
        return getRepository(Practical.class);
    }

    /**
     * Sync the newest data from the API.
     */
    public void sync() {
        final String festival = Api.festival(getContext());
        final String edition = Api.edition(getContext());
        final String childEdition = Api.childEdition(getContext());

        new PagedCall<Practical>() {
            @Override
            protected Call<ApiResult<Practical>> onCall(int page) {
                // Pages of 100. The first page sends null instead of 1 as the page argument.
                return mDataService.getPracticalData(festival, edition, childEdition, 100, page == 1 ? null : page);
            }

            @Override
            protected boolean onReceivedObject(Practical object, Calendar updatedAt) {
                // If the deleted_at is present or the published flag is not set, the record is deleted locally,
                // so the content is hidden in the app
                if (object.deleted_at != null || !object.published) {
                    announceModificationDate(object.deleted_at);
                    getPracticalRepository().deleteById(object.getId());
                } else {
                    announceModificationDate(object.modified_at);
                    getPracticalRepository().addOrUpdate(object);
                }
                // The date compared is deleted_at when present, otherwise modified_at.
                return isDateBeforeModifiedDate(
                        TextUtils.isEmpty(object.deleted_at) ? object.modified_at : object.deleted_at, updatedAt);
            }

            @Override
            protected void onFailure(int page, Exception e) {
                super.onFailure(page, e);
            }

            @Override
            protected void onCompleted() {
                super.onCompleted();
                // Sent only from onCompleted; onFailure adds nothing to the base behaviour.
                Intent intent = new Intent(ACTION);
                LocalBroadcastManager.getInstance(PracticalDataProvider.this.getContext()).sendBroadcast(intent);
            }
        }.start(getContext(), Practical.class, "practicals");
    }

    /**
     * Get all the practical info entries.
     */
    public List<Practical> getAll() {
        return getPracticalRepository().findAll();
    }

    /**
     * Find the PracticalInfo entity by it's id.
     *
     * @return The {@link Practical} with corresponding id. NULL if no record exist for that id.
     */
    public Practical find(String id) {
        return getPracticalRepository().findById(id);
    }

    /**
     * Get all the child entries for the PracticalInfo with the provided id.
     */
    public CursorCollection<Practical> getChildren(int id) {
        Map<String, String> query = new HashMap<>();
        query.put("parent_id", String.valueOf(id));

        List<OrderBy> sort = new Vector<>();
        // Children are ordered by priority, and by title on equal priority.
        sort.add(OrderBy.create("priority", Order.ASC));
        sort.add(OrderBy.create("title", Order.ASC));

        return new CursorCollection<>(getPracticalRepository(), getPracticalRepository().cursorFindBy(query, sort));
    }

    /**
     * Get the default practical info
     */
    public CursorCollection<Practical> getDefault() {
        // The flag is stored as the string "1".
        Practical info = getPracticalRepository().select()
                .where(new EqualsFilter("is_default_info", "1"))
                .first();
        // Without a default entry, children of parent_id -1 are queried.
        return getChildren(info != null ? info.id : -1);
    }

    public void subscribe(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, INTENT_FILTER);
    }

    public void unsubscribe(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    public CursorCollection<Practical> search(final String query) {
        final PracticalRepository repository = getPracticalRepository();
        return new CursorCollection<>(repository, repository.cursorSearch(query));
    }

    public void deleteAll() {
        getPracticalRepository().deleteAll();
    }
}
