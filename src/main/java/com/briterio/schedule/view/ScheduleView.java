/*
 * Lays out a day's performances as a grid, with one column per stage and one row band per unit of
 * time. open maps each stage id to a column (reversed in right-to-left layouts) and to a colour.
 * It takes the day's time window from the data provider or, failing that, from the edition date,
 * and installs a ScheduleLayoutManager sized from these values. It then loads that day's
 * performances into a fresh ScheduleAdapter, which binds each one to a PerformanceView with its
 * times, column and colour. Performances with no stage, an unknown stage, or outside a favourites
 * set, are hidden.
 */
package com.briterio.schedule.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.selrania.android.collections.collections.observable.CursorCollection;

import com.briterio.base.model.provider.DataProviders;
import com.briterio.edition.model.database.entity.EditionDate;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.database.entity.Stage;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.schedule.R;
import com.briterio.schedule.util.ScheduleScale;
import com.briterio.schedule.view.scheduleview.ScheduleLayoutManager;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ScheduleView extends RecyclerView
{
    private ArtistDataProvider          mArtistDataProvider;
    private List<Stage>                 mStages;
    private SparseIntArray              mStageColors;
    private SparseIntArray              mStageIndices;
    private Pair<Long, Long>            mTimeWindow;
    private int                         mStageWidth;
    private int                         mDefaultStageWidth;

    public ScheduleView(Context context)
    {
        super(context);

        init(context, null);
    }

    public ScheduleView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs)
    {
        mArtistDataProvider = DataProviders.from(context).get(ArtistDataProvider.class);

        mDefaultStageWidth = (int)getResources().getDimension(R.dimen.schedule_stage_width);
    }

    public void setFavoriteIds(Set<String> ids) {
        Adapter adapter = getAdapter();
        if (adapter instanceof ScheduleAdapter) {
            ((ScheduleAdapter)adapter).setFavoriteIds(ids);
        }

        // Redraws after the adapter has been told to rebind with the new filter; with any other
        // adapter only the redraw happens.
        postInvalidate();

    }

    @Override
    public void scrollTo(int x, int y)
    {
        // Do nothing, the layout manager is doing the scrolling
    }

    public boolean open(EditionDate date, List<Stage> stages, String tagsFilter, String filterMode)
    {
        // Reset on each open so a width from an earlier day never carries over; getStageWidth may
        // widen it again.
        mStageWidth = mDefaultStageWidth;

        if (stages != null) {
            int numberOfStages = stages.size();

            mStages = new Vector<>();
            mStageColors = new SparseIntArray();
            mStageIndices = new SparseIntArray();

            for (int i = 0; i < numberOfStages; i++) {
                Stage stage = stages.get(i);

                mStages.add(stage);
                // A null or empty colour falls back to the brand colour; any other string must be
                // a colour Color.parseColor can read.
                mStageColors.put(stage.id, !TextUtils.isEmpty(stage.color) ? Color.parseColor(stage.color) : getResources().getColor(R.color.main_brand_color));
                if (getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_RTL) {
                    // Example: with 3 stages, the first stage goes to column 2 and the last to
                    // column 0.
                    mStageIndices.put(stage.id, numberOfStages-i-1);
                }
                else {
                    mStageIndices.put(stage.id, i);
                }
            }

            if (date != null) {

                // Window covering the filtered performances of the day; when none comes back, the
                // edition date's own start and end are used.
                Pair<Long, Long> timeWindow = mArtistDataProvider.getDayTimewindow(date.id, tagsFilter, filterMode);
                long windowStart;
                long windowEnd;
                if (timeWindow != null) {
                    windowStart = timeWindow.first;
                    windowEnd = timeWindow.second;
                } else {
                    windowStart = date.getStartMillis();
                    windowEnd = date.getEndMillis();
                }

                // Round the start down to the full hour
                windowStart = windowStart - windowStart%(60*60*1000);

                mTimeWindow = new Pair<>(windowStart, windowEnd);

                double hourScale = ScheduleScale.INSTANCE.getHourScale(getContext(), date);
                // getStageWidth is called after mStages is filled, so it divides the width by this
                // day's stage count.
                setLayoutManager(new ScheduleLayoutManager(numberOfStages, getStageWidth(), windowStart, windowEnd, hourScale));
            } else {
                // Without a date there is no time window, so a plain list manager is installed in
                // place of the grid manager.
                setLayoutManager(new LinearLayoutManager(getContext()));
            }

        } else {
            // No stages: every performance binds to no column.
            mStageIndices = new SparseIntArray();
            setLayoutManager(new LinearLayoutManager(getContext()));
        }

        CursorCollection<Performance> performances = null;
        if (date != null) {
            performances = mArtistDataProvider.getByDay(date.id, tagsFilter, filterMode);
        }

        // The new adapter starts with no favourites filter, so every open shows all performances
        // until setFavoriteIds is called again.
        swapAdapter(new ScheduleAdapter(date, performances, null), false);
        getAdapter().notifyDataSetChanged();

        // False when there is no date (no performances are loaded) or the day has no matching
        // performances.
        return getAdapter().getItemCount() > 0;
    }

    public int getStageWidth()
    {
        if (!mStages.isEmpty()) {
            // Example: 1080 px of width with no padding and 3 stages gives 360 px per column; a
            // larger default width is kept instead.
            int stageWidth = (getMeasuredWidth()-getPaddingLeft()-getPaddingRight())/mStages.size();
            return Math.max(mStageWidth, stageWidth);
        }
        else {
            // Returns 1 for an empty stage list, avoiding a division by zero.
            return 1;
        }
    }

    public Pair<Long, Long> getTimeWindow()
    {
        return mTimeWindow;
    }

    public static class PerformanceViewHolder extends ViewHolder
    {
        public PerformanceViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public class ScheduleAdapter extends RecyclerView.Adapter
    {
        private CursorCollection<Performance> mPerformances;
        private final EditionDate mDate;
        private Set<String> mFavoriteIds;

        public ScheduleAdapter(EditionDate date, CursorCollection<Performance> performances, Set<String> favoriteIds)
        {
            mDate = date;
            setHasStableIds(true);
            mPerformances = performances;
            mFavoriteIds = favoriteIds;
        }

        @Override
        public long getItemId(int position)
        {
            // Stable ids come from performance ids; rows past the cursor's end or with no
            // performance fall back to the default id.
            if (mPerformances == null || mPerformances.size() <= position) {
                return super.getItemId(position);
            }

            Performance performance = mPerformances.getItem(position);

            return performance != null ? performance.id : super.getItemId(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.schedule_view_performance, parent, false);

            return new PerformanceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            if (mPerformances == null || mDate == null) {
                return;
            }

            Performance performance = mPerformances.getItem(position);

            if (performance == null) {
                return;
            }

            PerformanceView performanceView = (PerformanceView)holder.itemView;

            if (mFavoriteIds != null) {
                // With a favourites set, a performance whose id string is not in it is hidden and
                // given column -1 before any other binding.
                if (mFavoriteIds.contains(String.valueOf(performance.id))) {
                    performanceView.setVisibility(View.VISIBLE);
                } else {
                    performanceView.setVisibility(View.INVISIBLE);
                    performanceView.setStageIndex(-1);
                    return;
                }
            } else {
                performanceView.setVisibility(View.VISIBLE);
            }

            int stageId = 0;

            if (performance.stage_id == null) {
                performanceView.setStageIndex(-1);
                return;
            }

            // The stage id is stored as a string and parsed in base 10; a non-numeric value throws
            // NumberFormatException.
            stageId = Integer.parseInt(performance.stage_id, 10);

            performanceView.setStartTime(performance.getStartMillis());
            performanceView.setEndTime(performance.getEndMillis());

            // -1 marks a stage that was not in the list given to open; such performances are
            // hidden instead of placed in a column.
            int stageIndex = mStageIndices.get(stageId, -1);

            if (stageIndex == -1) {
                performanceView.setStageIndex(-1);

                performanceView.setVisibility(View.INVISIBLE);
                return;
            }

            performanceView.setVisibility(View.VISIBLE);
            performanceView.setStageIndex(mStageIndices.get(stageId));

            int color = mStageColors.get(stageId);
            performanceView.bind(performance, color, mDate);
        }

        @Override
        public int getItemCount()
        {
            return mPerformances != null ? mPerformances.size() : 0;
        }

        public CursorCollection<Performance> getPerformances()
        {
            return mPerformances;
        }

        public EditionDate getDate()
        {
            return mDate;
        }

        /**
         * A null set shows all performances; the full rebind applies the new filter to every
         * visible row.
         */
        public void setFavoriteIds(Set<String> ids)
        {
            mFavoriteIds = ids;

            notifyDataSetChanged();
        }
    }
}
