/*
 * Shows a list of entries in a RecyclerView, giving each distinct pair of layout and view holder
 * class its own view type and building holders by reflection. A click looks up the entry at the
 * holder's current position, selects it if it is selectable, then tells the listener. The
 * selection is kept as an entry, not a position, and is matched to each bound view with equals.
 * While attached, the adapter registers as a callback of a DataSourceArrayList given as data and
 * turns its change reports into notify calls.
 */
package ly.img.android.pesdk.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.img.android.pesdk.ui.panels.item.AbstractItem;
import ly.img.android.pesdk.utils.DataSourceArrayList;

/**
 * RecyclerView adapter for a list of {@link DataSourceInterface} entries. Each entry is shown
 * with its own layout and view holder; a click selects a selectable entry and then reaches the
 * {@link OnItemClickListener}. A {@link DataSourceArrayList} as data is followed on every change.
 * Written in Java so that listeners may take the clicked entry as nullable or not.
 */
public class DataSourceListAdapter extends RecyclerView.Adapter<DataSourceListAdapter.DataSourceViewHolder> implements DataSourceArrayList.Callback {

    /**
     * dispatchOnItemClick passes entries through an unchecked call, so T has to fit every entry
     * type in the data.
     */
    public interface OnItemClickListener<T extends DataSourceInterface> {
        void onItemClick(T entity);
    }

    /**
     * Shows one entry in the view made from the entry's layout; needs a public (View) constructor.
     */
    public abstract static class DataSourceViewHolder<T> extends RecyclerView.ViewHolder {
        public DataSourceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bindData(T data);

        public void setSelectedState(boolean selected) {
            itemView.setSelected(selected);
        }
    }

    private static final class ViewType {
        final int layout;
        final Class<? extends DataSourceViewHolder> holderClass;

        ViewType(int layout, Class<? extends DataSourceViewHolder> holderClass) {
            this.layout = layout;
            this.holderClass = holderClass;
        }
    }

    private List<? extends DataSourceInterface> data = Collections.emptyList();
    /**
     * Only grows, so the index that getItemViewType returns stays valid for the adapter's whole
     * life.
     */
    private final ArrayList<ViewType> viewTypes = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    /**
     * Held as an entry so it follows the entry when items move; its position is looked up with
     * indexOf on demand.
     */
    private DataSourceInterface selection;
    /**
     * Non-null only between attach and detach, and only then does the adapter observe the data.
     */
    private RecyclerView recyclerView;

    public List<? extends DataSourceInterface> getData() {
        return data;
    }

    /**
     * Shows the given list; null shows nothing.
     */
    public void setData(@Nullable List<? extends DataSourceInterface> data) {
        // Unregisters from the old list before the swap and registers with the new one, so the old
        // list keeps no callback to this adapter.
        if (recyclerView != null) observe(false);
        this.data = data != null ? data : Collections.<DataSourceInterface>emptyList();
        if (recyclerView != null) observe(true);
        notifyDataSetChanged();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Nullable
    public DataSourceInterface getEntityAt(int position) {
        // Any position outside the data, such as RecyclerView's -1 for no position, gives null.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public int getPosition(@Nullable DataSourceInterface entity) {
        return entity == null ? -1 : data.indexOf(entity);
    }

    /**
     * Marks the entry as selected (null clears the selection) and redraws the old and new one.
     */
    public void setSelection(@Nullable DataSourceInterface entity) {
        // Example: with the selection at 2 and the new entry at 5, both 2 and 5 are redrawn;
        // choosing the same entry again redraws 2 once; null redraws only the old one.
        int oldPosition = getPosition(selection);
        selection = entity;
        int newPosition = getPosition(entity);
        if (oldPosition >= 0) notifyItemChanged(oldPosition);
        if (newPosition >= 0 && newPosition != oldPosition) notifyItemChanged(newPosition);
    }

    public void setSelection(int position) {
        setSelection(getEntityAt(position));
    }

    /**
     * Tells the listener about a click on the entry, without changing the selection.
     */
    @SuppressWarnings("unchecked")
    public void dispatchOnItemClick(@Nullable DataSourceInterface entity) {
        // The entry goes to the listener as it is, null included; with no listener the click is
        // dropped.
        if (onItemClickListener != null) onItemClickListener.onItemClick(entity);
    }

    public void dispatchOnItemClick(int position) {
        dispatchOnItemClick(getEntityAt(position));
    }

    /**
     * Redraws the entry, after a change of its state.
     */
    public void invalidateItem(@Nullable DataSourceInterface entity) {
        int position = getPosition(entity);
        if (position >= 0) notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Scans the known types linearly: layouts A, B, A with one holder class give types 0, 1,
        // 0, while the same layout with another holder class adds a new type. Holder classes are
        // compared by identity.
        DataSourceInterface entity = data.get(position);
        int layout = entity.getLayout();
        Class<? extends DataSourceViewHolder> holderClass = entity.getViewHolderClass();
        for (int i = 0; i < viewTypes.size(); i++) {
            ViewType type = viewTypes.get(i);
            if (type.layout == layout && type.holderClass == holderClass) return i;
        }
        viewTypes.add(new ViewType(layout, holderClass));
        return viewTypes.size() - 1;
    }

    @NonNull
    @Override
    public DataSourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewType type = viewTypes.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(type.layout, parent, false);
        final DataSourceViewHolder holder;
        try {
            // Needs a public constructor taking one View; if it is missing or throws, layout fails
            // with a RuntimeException naming the holder class.
            holder = type.holderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't create view holder " + type.holderClass.getName(), e);
        }
        // The position is read at click time because the holder gets rebound to other positions;
        // while the item is being removed it is -1, which onItemViewClicked ignores.
        view.setOnClickListener(v -> onItemViewClicked(holder.getBindingAdapterPosition()));
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull DataSourceViewHolder holder, int position) {
        DataSourceInterface entity = data.get(position);
        holder.bindData(entity);
        // Uses equals, so an entry equal to the selection shows as selected even if it is another
        // object.
        holder.setSelectedState(selection != null && selection.equals(entity));
        if (entity instanceof AbstractItem) {
            ((AbstractItem) entity).onBind(holder.itemView);
        }
    }

    private void onItemViewClicked(int position) {
        DataSourceInterface entity = getEntityAt(position);
        if (entity == null) return;
        // Selecting first means the listener already sees the new selection; a non-selectable
        // entry reaches the listener with the selection unchanged.
        if (entity.isSelectable()) setSelection(entity);
        dispatchOnItemClick(entity);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        observe(true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        observe(false);
        this.recyclerView = null;
    }

    /**
     * Follows the changes of the data while shown, so a list kept in the settings doesn't hold
     * on to an adapter that is gone.
     */
    private void observe(boolean start) {
        // Other list types are not followed; changes to them need setData or a notify call.
        if (data instanceof DataSourceArrayList) {
            DataSourceArrayList<?> list = (DataSourceArrayList<?>) data;
            if (start) list.addCallback(this);
            else list.removeCallback(this);
        }
    }

    @Override
    public void listInvalid(List<?> data) {
        notifyDataSetChanged();
    }

    @Override
    public void listItemChanged(List<?> data, int index) {
        notifyItemChanged(index);
    }

    @Override
    public void listItemAdded(List<?> data, int index) {
        notifyItemInserted(index);
    }

    @Override
    public void listItemsAdded(List<?> data, int from, int to) {
        // The range ends before to: from 3 to 5 inserts two items at 3.
        notifyItemRangeInserted(from, to - from);
    }

    /**
     * The adapter only reacts once a removal is done, so the before hooks do nothing.
     */
    @Override
    public void beforeListItemRemoved(List<?> data, int index) {
    }

    @Override
    public void listItemRemoved(List<?> data, int index) {
        notifyItemRemoved(index);
    }

    @Override
    public void beforeListItemsRemoved(List<?> data, int from, int to) {
    }

    @Override
    public void listItemsRemoved(List<?> data, int from, int to) {
        notifyItemRangeRemoved(from, to - from);
    }
}
