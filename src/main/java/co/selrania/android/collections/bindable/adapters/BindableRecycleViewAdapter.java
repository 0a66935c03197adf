/*
 * Adapts an IObservableCollection to RecyclerView with one view type: every row is inflated from
 * the same layout, and binding casts the row root to IBindableView and hands it the collection's
 * item at that position. Count and items are read from the collection on each call, with nothing
 * cached.
 */
package co.selrania.android.collections.bindable.adapters;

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
 * Shows each item of the collection in a row inflated from the layout, whose root is an
 * {@link IBindableView} of the item.
 */
public class BindableRecycleViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        /** @param view the clicked row's root view */
        void onItemClicked(Object view, int position);
    }

    private final Context mContext;
    private final int mLayoutId;
    private final IObservableCollection<T> mCollection;
    private ItemClickListener mItemClickListener;

    public BindableRecycleViewAdapter(Context context, @LayoutRes int layoutId, IObservableCollection<T> collection) {
        mContext = context;
        mLayoutId = layoutId;
        mCollection = collection;
    }

    public ItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return mCollection.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        // An empty anonymous subclass, since ViewHolder is abstract.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {};
        // Set once per holder; the position is read at click time, so it is where the row is now,
        // or NO_POSITION (-1) when it has none in this adapter.
        view.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClicked(v, holder.getBindingAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The layout root must implement IBindableView, or the cast throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((IBindableView<T>) holder.itemView).bind(mCollection.getItem(position));
    }
}
