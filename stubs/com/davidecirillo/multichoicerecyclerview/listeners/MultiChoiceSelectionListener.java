// Stand-in for MultiChoiceRecyclerView's MultiChoiceSelectionListener: told of each selection change,
// with the selected count after it and the adapter's item count.
package com.davidecirillo.multichoicerecyclerview.listeners;

public interface MultiChoiceSelectionListener {

    void OnItemSelected(int selectedPosition, int itemSelectedCount, int allItemCount);

    void OnItemDeselected(int deselectedPosition, int itemSelectedCount, int allItemCount);

    void OnSelectAll(int itemSelectedCount, int allItemCount);

    void OnDeselectAll(int itemSelectedCount, int allItemCount);
}
