// Stand-in for com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter of
// drag-select-recyclerview 0.x, which no registry serves (the served 1.0.0 dropped it). A
// RecyclerView adapter that keeps the selection by index and tells its SelectionListener when the
// selected count changes. It implements 1.0.0's IDragSelectAdapter, so the served
// DragSelectRecyclerView selects through setSelected while a drag is active.
package com.afollestad.dragselectrecyclerview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DragSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements IDragSelectAdapter {

    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private final List<Integer> mSelectedIndices = new ArrayList<>();
    private SelectionListener mSelectionListener;
    private int mLastCount = -1;

    protected DragSelectRecyclerViewAdapter() {
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    /** Subclasses that override this must call it. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setTag(holder);
    }

    /** Every index is selectable unless a subclass says otherwise. */
    @Override
    public boolean isIndexSelectable(int index) {
        return true;
    }

    /** Indices outside the items, or not selectable, are left unselected. */
    @Override
    public final void setSelected(int index, boolean selected) {
        if (index < 0 || index >= getItemCount()) {
            return;
        }
        boolean isSelected = mSelectedIndices.contains(index);
        if (selected && !isSelected && isIndexSelectable(index)) {
            mSelectedIndices.add(index);
            notifyItemChanged(index);
        } else if (!selected && isSelected) {
            mSelectedIndices.remove(Integer.valueOf(index));
            notifyItemChanged(index);
        }
        fireSelectionListener();
    }

    /** Returns whether the index is selected afterwards. */
    public final boolean toggleSelected(int index) {
        setSelected(index, !isIndexSelected(index));
        return isIndexSelected(index);
    }

    public final void selectAll() {
        mSelectedIndices.clear();
        for (int i = 0; i < getItemCount(); i++) {
            if (isIndexSelectable(i)) {
                mSelectedIndices.add(i);
            }
        }
        notifyDataSetChanged();
        fireSelectionListener();
    }

    public final void clearSelected() {
        mSelectedIndices.clear();
        notifyDataSetChanged();
        fireSelectionListener();
    }

    public final boolean isIndexSelected(int index) {
        return mSelectedIndices.contains(index);
    }

    public final int getSelectedCount() {
        return mSelectedIndices.size();
    }

    /** In the order they were selected. */
    public final Integer[] getSelectedIndices() {
        return mSelectedIndices.toArray(new Integer[mSelectedIndices.size()]);
    }

    private void fireSelectionListener() {
        if (mLastCount == mSelectedIndices.size()) {
            return;
        }
        mLastCount = mSelectedIndices.size();
        if (mSelectionListener != null) {
            mSelectionListener.onDragSelectionChanged(mLastCount);
        }
    }
}
