/*
 * Hosts the schedule grid (a ScheduleView) together with a row of stage headers, a column of hour
 * labels and a line marking the current time, and keeps all three aligned with the grid's scroll
 * position. open loads the grid first, then sizes the headers and hour labels from the stage
 * width, hour scale and time window that the grid computed. While the grid is dragged, the headers
 * slide to the status bar and the hour labels fade in; 250 ms after scrolling goes idle both
 * return. The now line is repositioned every minute while the view is attached, and on the first
 * update after open it scrolls the grid toward the current time unless the user has touched it.
 */
package com.briterio.schedule.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import co.selrania.android.collections.collections.observable.CursorCollection;

import com.briterio.base.util.StyleUtil;
import com.briterio.edition.model.database.entity.EditionDate;
import com.briterio.performers.model.database.entity.Stage;
import com.briterio.schedule.R;
import com.briterio.schedule.util.ScheduleScale;
import com.briterio.schedule.view.scheduleview.BackgroundItemDecorator;
import com.briterio.schedule.view.scheduleview.ScheduleLayoutManager;

import dev.chrisbanes.insetter.ViewState;
import dev.chrisbanes.insetter.ViewinsetterKt;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class ScheduleLayout extends FrameLayout
{
    public interface ScheduleScrollListener
    {
        void onStartScroll();

        void onStopScroll();
    }

    ScheduleView scheduleView;
    ViewGroup    stageList;
    ViewGroup    hourList;
    View         nowLine;

    private Pair<Long, Long> mTimeWindow;

    private BackgroundItemDecorator mBackgroundItemDecorator;

    /**
     * Milliseconds by which the window start lies past a whole hour of epoch time;
     * ScheduleView.open rounds its window start down to the hour, so a window from there gives 0.
     */
    private long mHourOffset       = 0;
    private int  mStageListOffset  = 0;
    private int  mStatusbarHeight  = 0;
    private int  mStageWidth;
    /**
     * Pixels per millisecond of schedule time: one hour is 3,600,000 × mHourScale pixels tall.
     */
    private double mHourScale;

    /**
     * Lets the first now-line update auto-scroll once; any touch on the grid cancels it so a later
     * update never moves the grid under the user.
     */
    private boolean mShouldFocusOnNowLine = true;

    private ScheduleScrollListener mScheduleScrollListener;

    private Handler mHandler = new Handler();

    public ScheduleLayout(Context context)
    {
        super(context);

        init(context, null);
    }

    public ScheduleLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs)
    {
        mStageWidth = (int)getResources().getDimension(R.dimen.schedule_stage_width);
        mHourScale = 1.0;
    }

    public void setStageListOffset(int offset) {
        mStageListOffset = offset;
        stageList.setTranslationY(offset);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        stageList = ButterKnife.findById(this, R.id.stageList);
        scheduleView = ButterKnife.findById(this, R.id.schedule);
        hourList = ButterKnife.findById(this, R.id.hourList);
        nowLine = ButterKnife.findById(this, R.id.nowLine);

        mBackgroundItemDecorator = new BackgroundItemDecorator(getContext());
        scheduleView.addItemDecoration(mBackgroundItemDecorator);

        hourList.setAlpha(0f);

        scheduleView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                mShouldFocusOnNowLine = false;

                // Returning false leaves the touch event to the RecyclerView, so scrolling still
                // works.
                return false;
            }
        });

        ViewinsetterKt.doOnApplyWindowInsets(this, new Function3<View, WindowInsetsCompat, ViewState, Unit>()
        {
            @Override
            public Unit invoke(View view, WindowInsetsCompat windowInsetsCompat, ViewState viewState)
            {
                // Kept so mStartScroll can move the stage headers under the status bar; stays 0
                // until insets arrive, and mStartScroll then falls back to StyleUtil.
                mStatusbarHeight = windowInsetsCompat.getSystemWindowInsetTop();

                return null;
            }
        });
    }

    /**
     * Returns true only when the grid has performances and there is at least one stage. Each
     * failing path leaves the grid cleared or unchanged and returns false. A CursorCollection
     * passed in is closed on every path except null stages and a failed grid open.
     */
    public boolean open(EditionDate date, List<Stage> stages, String tagsFilter, String filterMode)
    {
        if (scheduleView == null) {
            return false;
        }

        if (stages == null) {
            scheduleView.open(null, null, tagsFilter, filterMode);

            return false;
        }
        else if (date == null) {
            scheduleView.open(null, null, tagsFilter, filterMode);

            if (stages instanceof CursorCollection<?>) {
                ((CursorCollection) stages).close();
            }

            return false;
        }

        // The grid must open first: its stage width and time window are read below.
        if (!scheduleView.open(date, stages, tagsFilter, filterMode)) {
            return false;
        }

        if (stages.size() == 0) {
            if (stages instanceof CursorCollection<?>) {
                ((CursorCollection) stages).close();
            }

            return false;
        }

        // Read after the grid has opened, so the width reflects its measured size spread over the
        // stages, never below the default dimension.
        mStageWidth = scheduleView.getStageWidth();
        mHourScale = ScheduleScale.INSTANCE.getHourScale(getContext(), date);
        mBackgroundItemDecorator.setHourHeight(ScheduleScale.INSTANCE.getHourHeight(getContext(), date));

        buildStageList(stages);
        // ScheduleView.open has already copied each Stage into its own Vector, and the headers
        // have been bound, before the cursor closes.
        if (stages instanceof CursorCollection<?>) {
            ((CursorCollection) stages).close();
        }

        // Must be set before buildHourList and updateNowLine, which both return early or hide the
        // line when it is null.
        mTimeWindow = scheduleView.getTimeWindow();
        buildHourList(date);

        updateNowLine();

        return stages.size() > 0;
    }

    public void setFavoriteIds(Set<String> ids) {
        scheduleView.setFavoriteIds(ids);
    }

    private void buildStageList(List<Stage> data)
    {
        ViewGroup.LayoutParams layoutParams = stageList.getLayoutParams();
        // The header row spans every stage column, e.g. 5 stages × 300 px = 1500 px, matching the
        // grid's column layout.
        layoutParams.width = data.size() * mStageWidth;
        stageList.setLayoutParams(layoutParams);
        stageList.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mStageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (int i = 0; i < data.size(); i++) {
            StageView stageView = (StageView)layoutInflater.inflate(R.layout.schedule_view_stage, stageList, false);
            stageView.bind(data.get(i));
            stageList.addView(stageView, params);
        }

        // Puts a freshly built header row back at its resting offset with the hour labels hidden.
        mStopScroll.run();
    }

    private void buildHourList(EditionDate date)
    {
        hourList.removeAllViews();

        if (mTimeWindow == null) {
            return;
        }

        long windowLength = mTimeWindow.second-mTimeWindow.first;
        // Example: a start 30 minutes past an hour gives 1,800,000 ms, which becomes a blank
        // spacer at the top of the list.
        mHourOffset = mTimeWindow.first%(60*60*1000);

        ViewGroup.LayoutParams layoutParams = hourList.getLayoutParams();
        // The label column is as tall as the whole window, so it scrolls in step with the grid.
        layoutParams.height = (int)(windowLength*mHourScale);
        hourList.setLayoutParams(layoutParams);

        // Counts whole hours only, e.g. a 10.5 hour window gets 10 labels; at least one label is
        // always added.
        int hours = (int)Math.floor((windowLength/1000.0f/60.0f/60.0f));
        hours = Math.max(hours, 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(mHourOffset*mHourScale));
        Space space = new Space(getContext());

        hourList.addView(space, params);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(60.0*60.0*1000.0*mHourScale));

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (int i = 0; i < hours; i++) {
            HourView hourView = (HourView)layoutInflater.inflate(R.layout.schedule_view_timeslot, hourList, false);
            // Each label shows the hour i steps after the aligned start, formatted in the edition
            // date's time zone.
            hourView.bind(mTimeWindow.first+mHourOffset+i*60*60*1000, date.time_zone);

            hourList.addView(hourView, params);
        }
    }

    /**
     * Height in pixels of the spacer above the first hour label; the scroll listener subtracts it
     * so labels line up with the grid rows.
     */
    public double getScaledHourOffset() {
        return (double)mHourOffset*mHourScale;
    }

    private void updateNowLine()
    {
        long currentTimeMillis = System.currentTimeMillis();
        // Outside the window, or before any window exists, the line is hidden rather than drawn
        // off the grid.
        if (mTimeWindow == null || currentTimeMillis < mTimeWindow.first || currentTimeMillis > mTimeWindow.second) {
            nowLine.setVisibility(View.GONE);
            return;
        }

        long sinceWindowStart = currentTimeMillis-mTimeWindow.first;

        // Example: 90 minutes after the window start, the line sits 5,400,000 × mHourScale pixels
        // below the grid's top padding.
        double position = scheduleView.getPaddingTop() + (double)sinceWindowStart*mHourScale;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)nowLine.getLayoutParams();
        layoutParams.setMargins(0, (int)position, 0, 0);
        nowLine.setLayoutParams(layoutParams);
        nowLine.setVisibility(View.VISIBLE);

        if (mShouldFocusOnNowLine) {
            mShouldFocusOnNowLine = false;

            // Aims to leave two hours of schedule above the current time; within the first two
            // hours this is negative and scrolls upward.
            long middleOffset = sinceWindowStart-(2*60*60*1000);

            position = scheduleView.getPaddingTop() + (double)middleOffset*mHourScale;
            scheduleView.smoothScrollBy(0, (int)position);
        }
    }

    public void setScheduleScrollListener(ScheduleScrollListener scheduleScrollListener)
    {
        mScheduleScrollListener = scheduleScrollListener;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Added on each attach, as onDetachedFromWindow removes it.
        scheduleView.addOnScrollListener(mScrollListener);

        // Posted right away so the line is placed on attach; the runnable then repeats itself
        // until onDetachedFromWindow removes it.
        mHandler.post(mUpdateNowLine);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the minute-by-minute reposting so the handler holds no pending callback for a
        // detached view.
        mHandler.removeCallbacks(mUpdateNowLine);

        scheduleView.removeOnScrollListener(mScrollListener);

        super.onDetachedFromWindow();
    }

    public Runnable mStartScroll = new Runnable()
    {
        @Override
        public void run()
        {
            stageList.clearAnimation();

            // Insets may not have been delivered yet, so a zero height falls back to the status
            // bar padding from StyleUtil.
            int statusbarHeight = mStatusbarHeight > 0 ? mStatusbarHeight : StyleUtil.getStatusBarPadding(getContext());

            stageList.animate().translationY(statusbarHeight).setStartDelay(0).setDuration(250).start();

            hourList.clearAnimation();
            hourList.animate().alpha(1.0f).setStartDelay(0).setDuration(250).start();

            if (mScheduleScrollListener != null) {
                mScheduleScrollListener.onStartScroll();
            }
        }
    };

    public Runnable mStopScroll = new Runnable()
    {
        @Override
        public void run()
        {
            stageList.clearAnimation();
            // Returns the header row to the offset last given to setStageListOffset.
            stageList.animate().translationY(mStageListOffset).
                    setStartDelay(0).setDuration(250).start();

            hourList.clearAnimation();
            hourList.animate().alpha(0.0f).setStartDelay(0).setDuration(250).start();

            if (mScheduleScrollListener != null) {
                mScheduleScrollListener.onStopScroll();
            }
        }
    };

    public Runnable mUpdateNowLine = new Runnable()
    {
        @Override
        public void run()
        {
            updateNowLine();

            // Runs again each minute while attached.
            mHandler.postDelayed(this, 60000);
        }
    };

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            int scrollX = ((ScheduleLayoutManager)recyclerView.getLayoutManager()).getScrollX();
            // Vertical scroll minus the hour-label spacer, so the label column and the now line
            // follow the grid rows.
            int scrollY = (int)(((ScheduleLayoutManager)recyclerView.getLayoutManager()).getScrollY()-getScaledHourOffset());

            if (recyclerView.getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_RTL) {
                // In RTL mode the stage list needs to be different
                float position = stageList.getTranslationX()-dx;
                stageList.setTranslationX(Math.max(0, position));
            }
            else {
                stageList.setTranslationX(scrollX);
            }

            hourList.setTranslationY(scrollY);
            nowLine.setTranslationY(scrollY);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            // Hide the hour list if there's nothing happening

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Both pending callbacks are cancelled first, so only the latest state change
                // takes effect; going idle hides the overlays after 250 ms, and a drag within that
                // time cancels the hide.
                mHandler.removeCallbacks(mStartScroll);
                mHandler.removeCallbacks(mStopScroll);
                mHandler.postDelayed(mStopScroll, 250);
            }
            else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                mHandler.removeCallbacks(mStartScroll);
                mHandler.removeCallbacks(mStopScroll);
                mHandler.post(mStartScroll);
            }
        }
    };

    public void onResume()
    {
        mStopScroll.run();
    }
}
