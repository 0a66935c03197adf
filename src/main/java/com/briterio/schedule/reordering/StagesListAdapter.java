/*
 * Keeps its own list of stages, which setStages replaces wholesale, moveStage changes in place
 * during drags, and getStages copies out for the reorder listener. Each row is a StageView
 * inflated from schedule_view_stage and bound to its stage.
 */
package com.briterio.schedule.reordering;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.briterio.performers.model.database.entity.Stage;
import com.briterio.schedule.R;
import com.briterio.schedule.view.StageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The stages of a day as rows, in the order the user puts them by dragging.
 */
public class StagesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface OnStageReorderedListener
    {
        void onStagesReordered(List<Stage> stages);
    }

    private final List<Stage> mStages = new ArrayList<>();

    public void setStages(List<Stage> stages)
    {
        // Copies into the owned list, so later changes to the caller's list do not reach the
        // adapter.
        mStages.clear();
        mStages.addAll(stages);
        notifyDataSetChanged();
    }

    public List<Stage> getStages()
    {
        // A copy, so a listener holding it cannot change the rows under the adapter.
        return new ArrayList<>(mStages);
    }

    /**
     * Moves the stage at from to to, shifting the ones between.
     */
    public void moveStage(int from, int to)
    {
        // Removes, then inserts, e.g. [A, B, C, D] with from 0 and to 2 becomes [B, C, A, D].
        mStages.add(to, mStages.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The layout's root must be a StageView, or the cast fails.
        StageView row = (StageView)LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_view_stage, parent, false);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((StageView)holder.itemView).bind(mStages.get(position));
    }

    @Override
    public int getItemCount()
    {
        return mStages.size();
    }
}
