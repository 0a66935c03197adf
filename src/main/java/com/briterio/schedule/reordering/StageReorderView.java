/*
 * Wires StagesListAdapter to an ItemTouchHelper so that rows can be dragged vertically. Each drag
 * step moves the stage inside the adapter at once, and a flag records whether the drag changed
 * anything. When the row is released after a move, one copy of the full list goes to the listener
 * set with setOnStageReorderedListener. setCurrentDay refills the list from StageDataProvider and
 * replaces any order shown before.
 */
package com.briterio.schedule.reordering;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briterio.base.model.provider.DataProviders;
import com.briterio.performers.model.provider.StageDataProvider;

/**
 * Lists the stages of the current day; a long press picks a stage up and dragging it up or down
 * moves it. Dropping a moved stage reports the new order of all the day's stages.
 */
public class StageReorderView extends RecyclerView
{
    private final StagesListAdapter mAdapter = new StagesListAdapter();

    private StagesListAdapter.OnStageReorderedListener mOnStageReorderedListener;

    public StageReorderView(Context context)
    {
        super(context);

        init(context);
    }

    public StageReorderView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    private void init(Context context)
    {
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(mAdapter);
        // Drag directions are up and down and swipe directions are 0, so rows can be dragged but
        // never swiped away; the default callback starts a drag on long press.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
        {
            // Reset after every drop, so a row picked up and released without a move reports
            // nothing.
            private boolean mMoved;

            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to)
            {
                // Called once for each row the dragged row passes, so a drag over three rows moves
                // it three times and still reports only once.
                mAdapter.moveStage(from.getAdapterPosition(), to.getAdapterPosition());
                mMoved = true;
                return true;
            }

            @Override
            public void onSwiped(ViewHolder viewHolder, int direction)
            {
            }

            @Override
            public void clearView(RecyclerView recyclerView, ViewHolder viewHolder)
            {
                super.clearView(recyclerView, viewHolder);

                // Called when the dragged stage is dropped.
                if (mMoved && mOnStageReorderedListener != null) {
                    mOnStageReorderedListener.onStagesReordered(mAdapter.getStages());
                }
                mMoved = false;
            }
        }).attachToRecyclerView(this);
    }

    public void setOnStageReorderedListener(StagesListAdapter.OnStageReorderedListener listener)
    {
        mOnStageReorderedListener = listener;
    }

    /**
     * Lists the stages with a performance on the day, in the user's order.
     */
    public void setCurrentDay(int dayId)
    {
        mAdapter.setStages(DataProviders.from(getContext()).get(StageDataProvider.class).findAllWithPerformanceForDay(dayId));
    }
}
