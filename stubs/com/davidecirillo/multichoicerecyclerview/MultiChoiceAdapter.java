// Stand-in for MultiChoiceRecyclerView's MultiChoiceAdapter: keeps which positions are selected. A long
// press selects an item; while any item is selected a tap toggles it; with none selected a tap runs the
// item's own click listener. Changes are shown through setActive and reported to the MultiChoiceRecyclerView.
package com.davidecirillo.multichoicerecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public abstract class MultiChoiceAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Set<Integer> mSelectedPositions = new HashSet<>();
    private MultiChoiceRecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = (MultiChoiceRecyclerView) recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = null;
    }

    /** Sets the item's click handling and shows its selection state; subclasses call it first. */
    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedPositions.isEmpty()) {
                    View.OnClickListener listener = defaultItemViewClickListener(holder, position);
                    if (listener != null) {
                        listener.onClick(v);
                    }
                } else {
                    toggle(holder.itemView, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggle(holder.itemView, position);
                return true;
            }
        });
        setActive(holder.itemView, mSelectedPositions.contains(position));
    }

    /** Shows an item view as selected or not. */
    protected abstract void setActive(View view, boolean state);

    /** What a tap on the item does while nothing is selected; null for nothing. */
    protected View.OnClickListener defaultItemViewClickListener(VH holder, int position) {
        return null;
    }

    private void toggle(View itemView, int position) {
        boolean selected = !mSelectedPositions.remove(position);
        if (selected) {
            mSelectedPositions.add(position);
        }
        setActive(itemView, selected);
        if (mRecyclerView != null) {
            mRecyclerView.onItemToggled(position, selected, mSelectedPositions.size(), getItemCount());
        }
    }

    /**
     * Clears the selection and unmarks the shown item views without rebinding them. Returns false
     * if nothing was selected.
     */
    boolean deselectAll() {
        if (mSelectedPositions.isEmpty()) {
            return false;
        }
        mSelectedPositions.clear();
        if (mRecyclerView != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                setActive(mRecyclerView.getChildAt(i), false);
            }
            mRecyclerView.onAllDeselected(getItemCount());
        }
        return true;
    }
}
