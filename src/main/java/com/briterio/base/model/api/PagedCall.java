/*
 * A subclass supplies the request for each page and the handling of each item, while start drives
 * the loop. start reads and writes the stored change date through ApiMetadataDataProvider.
 * Protected helpers let onReceivedObject note item dates and test them against the stored one. The
 * latest noted date lives in the instance for the whole loop.
 */
package com.briterio.base.model.api;

import android.content.Context;
import android.util.Log;

import co.selrania.android.orm.type.ISO8601Date;

import com.briterio.base.model.provider.ApiMetadataDataProvider;
import com.briterio.base.model.provider.DataProviders;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Syncs a paged list of the festival API, on the calling thread: it asks for page 1, 2, ... and hands
 * each item to {@link #onReceivedObject} until the API has no more pages or that method answers true
 * (the item is older than the latest change stored, so the rest is known). The items announce their
 * change dates; once the whole sync has gone through, the latest of them is stored under the sync's
 * key for the next sync when it is later than the stored one. A failure ends the sync without storing a date.
 */
public abstract class PagedCall<T> {

    /**
     * The Calendar is kept for comparing and the string for storing exactly as the API gave it.
     * start never resets them, so a second start on the same instance begins from dates noted in
     * the first.
     */
    private Calendar mLatestAnnounced;
    private String mLatestAnnouncedDate;

    /** The request of a page; pages count from 1. */
    protected abstract Call<ApiResult<T>> onCall(int page);

    /**
     * @param latestLocalChangeDate the latest change stored for this list (the epoch when none is)
     * @return true to stop the sync here
     */
    protected abstract boolean onReceivedObject(T object, Calendar latestLocalChangeDate);

    protected void onFailure(int page, Exception exception) {
        Log.w("PagedCall", "Sync failed at page " + page, exception);
    }

    /** After the sync has gone through without failure. */
    protected void onCompleted() {
    }

    /** Notes an item's change date; the latest one noted is stored when the sync completes. */
    protected void announceModificationDate(String date) {
        Calendar calendar = toCalendar(date);
        // Only a strictly later date replaces the noted one; an unreadable date is ignored.
        if (calendar != null && (mLatestAnnounced == null || calendar.after(mLatestAnnounced))) {
            mLatestAnnounced = calendar;
            mLatestAnnouncedDate = date;
        }
    }

    /** Whether the date is before the latest change stored; false for a missing or unreadable date. */
    protected boolean isDateBeforeModifiedDate(String date, Calendar latestLocalChangeDate) {
        Calendar calendar = toCalendar(date);
        // An equal date is not before, so an item changed at the stored time still counts as new.
        return calendar != null && latestLocalChangeDate != null && calendar.before(latestLocalChangeDate);
    }

    /** Runs the sync of the list of {@code type} whose latest change is stored under {@code key}. */
    public void start(Context context, Class<T> type, String key) {
        ApiMetadataDataProvider metadata = DataProviders.from(context).get(ApiMetadataDataProvider.class);
        Calendar latest = toCalendar(metadata.getModificationDate(key));
        // With no stored or readable date the epoch is used, so every item counts as newer.
        if (latest == null) {
            latest = Calendar.getInstance();
            latest.setTimeInMillis(0);
        }
        int page = 1;
        try {
            while (true) {
                // execute blocks until the response arrives, so start must not run on the main
                // thread.
                Response<ApiResult<T>> response = onCall(page).execute();
                ApiResult<T> result = response.body();
                // A failed status, a missing body or a missing data list becomes an IOException,
                // handled below like any other failure.
                if (!response.isSuccessful() || result == null || result.data == null) {
                    throw new IOException("HTTP " + response.code() + " for " + type.getSimpleName() + " (" + key + ")");
                }
                boolean stopped = false;
                for (T object : result.data) {
                    if (onReceivedObject(object, latest)) {
                        stopped = true;
                        break;
                    }
                }
                // Ends on an empty page, on the last page or on a stop. For example, current_page
                // 3 with last_page 3 stops after page 3, and an empty page ends the sync whatever
                // last_page says.
                if (result.data.isEmpty() || result.current_page >= result.last_page || stopped) {
                    break;
                }
                page++;
            }
        } catch (Exception e) {
            onFailure(page, e);
            return;
        }
        // A noted date is stored only when it is later than the stored one, so a sync that saw
        // only older items leaves the stored date as it was. mLatestAnnounced is set whenever the
        // string is.
        if (mLatestAnnouncedDate != null && mLatestAnnounced.after(latest)) {
            metadata.setModificationDate(key, mLatestAnnouncedDate);
        }
        onCompleted();
    }

    private static Calendar toCalendar(String date) {
        try {
            return date == null ? null : ISO8601Date.ISO8601.toCalendar(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
