// Stand-in for MultiChoiceRecyclerView: a RecyclerView whose MultiChoiceAdapter's selection changes go
// to a MultiChoiceSelectionListener and to a toolbar, which shows "<count> <selected title>" with a
// close button (deselects all) while items are selected and the default title when none are.
package com.davidecirillo.multichoicerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.davidecirillo.multichoicerecyclerview.listeners.MultiChoiceSelectionListener;

public class MultiChoiceRecyclerView extends RecyclerView {

    private MultiChoiceSelectionListener mListener;
    private AppCompatActivity mActivity;
    private Toolbar mToolbar;
    private String mDefaultTitle;
    private String mSelectedTitle;

    public MultiChoiceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMultiChoiceToolbar(AppCompatActivity activity, Toolbar toolbar, String defaultTitle, String selectedTitle) {
        mActivity = activity;
        mToolbar = toolbar;
        mDefaultTitle = defaultTitle;
        mSelectedTitle = selectedTitle;
    }

    public void setMultiChoiceSelectionListener(MultiChoiceSelectionListener listener) {
        mListener = listener;
    }

    /** Deselects every item of the adapter; false if none was selected. */
    public boolean deselectAll() {
        MultiChoiceAdapter<?> adapter = (MultiChoiceAdapter<?>) getAdapter();
        return adapter != null && adapter.deselectAll();
    }

    void onItemToggled(int position, boolean selected, int selectedCount, int allCount) {
        updateToolbar(selectedCount);
        if (mListener != null) {
            if (selected) {
                mListener.OnItemSelected(position, selectedCount, allCount);
            } else {
                mListener.OnItemDeselected(position, selectedCount, allCount);
            }
        }
    }

    void onAllDeselected(int allCount) {
        updateToolbar(0);
        if (mListener != null) {
            mListener.OnDeselectAll(0, allCount);
        }
    }

    /** The toolbar is set before the listener runs, so the listener's own toolbar changes stay. */
    private void updateToolbar(int selectedCount) {
        if (mToolbar == null) {
            return;
        }
        if (selectedCount == 0) {
            mToolbar.setTitle(mDefaultTitle);
            return;
        }
        mToolbar.setTitle(selectedCount + " " + mSelectedTitle);
        if (selectedCount == 1) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(androidx.appcompat.R.drawable.abc_ic_clear_material);
            }
            mToolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectAll();
                }
            });
        }
    }
}
