/*
 * Flattens groups into rows: each group takes one header row then one row per child, so a group of
 * n children spans n + 1 positions. Counting, view types and item lookup each walk the groups from
 * the start on every call, taking away each group's span until the position falls inside one.
 * Click positions are flattened ones; getChildItem turns them back into a key or child.
 */
package co.selrania.android.collections.bindable.adapters.grouped;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.selrania.android.collections.bindable.view.IBindableView;
import co.selrania.android.collections.collections.observable.IObservableCollection;

/**
 * Shows each group as a header row (the group's key) followed by a row per child. Header rows have
 * view type 0 and the header layout; other rows have the layout of
 * {@link #getLayoutIdForViewType(int)}. Roots that are {@link IBindableView}s are bound to their
 * key or child.
 */
public class BindableGroupedRecycleViewAdapter<G extends Group<?, ?>>
        extends RecyclerView.Adapter<BindableGroupedRecycleViewAdapter.BindableViewHolder> {

    public interface ItemClickListener {
        void onItemClicked(View view, int position);
    }

    public static class BindableViewHolder extends RecyclerView.ViewHolder {
        public BindableViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context mContext;
    private final int mHeaderLayoutId;
    private final int mChildLayoutId;
    private IObservableCollection<G> mCollection;
    private ItemClickListener mItemClickListener;

    /** For subclasses that give their row layouts in {@link #getLayoutIdForViewType(int)}. */
    public BindableGroupedRecycleViewAdapter(Context context, @LayoutRes int headerLayoutId) {
        // No child layout and no collection: rows come from getLayoutIdForViewType, and nothing
        // shows until setCollection.
        this(context, headerLayoutId, 0, null);
    }

    public BindableGroupedRecycleViewAdapter(Context context, @LayoutRes int headerLayoutId,
                                             @LayoutRes int childLayoutId, IObservableCollection<G> collection) {
        mContext = context;
        mHeaderLayoutId = headerLayoutId;
        mChildLayoutId = childLayoutId;
        mCollection = collection;
    }

    public Context getContext() {
        return mContext;
    }

    public void setCollection(IObservableCollection<G> collection) {
        mCollection = collection;
        // Every row is rebuilt, since positions in the old collection say nothing about the new
        // one.
        notifyDataSetChanged();
    }

    public ItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null collection gives 0 rows; groups of 2 and 0 children give 3 + 1 = 4.
        int count = 0;
        if (mCollection != null) {
            for (G group : mCollection) {
                count += 1 + group.getChilds().size();
            }
        }
        return count;
    }

    /**
     * The group's key at a header row, else the child.
     *
     * @throws IndexOutOfBoundsException past the last row
     */
    public Object getChildItem(int position) {
        // With A (2 children) then B (1 child), position 4 is neither 0 nor within A's 2, so 4 - 3
        // = 1 in B, which gives B's child 0.
        for (G group : mCollection) {
            if (position == 0) {
                return group.getKey();
            }
            if (position <= group.getChilds().size()) {
                return group.getChilds().getItem(position - 1);
            }
            position -= 1 + group.getChilds().size();
        }
        throw new IndexOutOfBoundsException("No row " + position);
    }

    /** 0 for a header row, 1 for a child row. */
    @Override
    public int getItemViewType(int position) {
        // Row 0 of a group is its header; after taking away the group's span, a negative remainder
        // means the row was one of its children. With A of 2 children, row 2 gives 2 - 3 = -1, a
        // child.
        for (G group : mCollection) {
            if (position == 0) {
                return 0;
            }
            position -= 1 + group.getChilds().size();
            if (position < 0) {
                return 1;
            }
        }
        throw new IndexOutOfBoundsException("No row " + position);
    }

    /** The layout of the rows of a view type other than 0. */
    @LayoutRes
    public int getLayoutIdForViewType(int viewType) {
        // Subclasses override this with getItemViewType to give child rows several layouts; type 0
        // always takes the header layout.
        return mChildLayoutId;
    }

    @NonNull
    @Override
    public BindableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == 0 ? mHeaderLayoutId : getLayoutIdForViewType(viewType);
        BindableViewHolder holder = new BindableViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false));
        // The position given is the flattened adapter position, read at click time.
        holder.itemView.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClicked(v, holder.getBindingAdapterPosition());
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BindableViewHolder holder, int position) {
        // Rows whose root isn't an IBindableView are left as inflated.
        if (holder.itemView instanceof IBindableView) {
            ((IBindableView<Object>) holder.itemView).bind(getChildItem(position));
        }
    }
}
