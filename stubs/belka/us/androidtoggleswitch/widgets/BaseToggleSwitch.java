// Stand-in for Android toggle switch's BaseToggleSwitch: a row of buttons, one per label of the
// framework attribute android:entries (a string-array) in the layout, that reports taps to its listener.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseToggleSwitch extends LinearLayout {

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    protected OnToggleSwitchChangeListener mListener;

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = a.getTextArray(0);
        a.recycle();
        if (labels == null) {
            return;
        }
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.length; i++) {
            final int position = i;
            TextView button = new TextView(context);
            button.setText(labels[i]);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggle(position);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            setButtonChecked(i, false);
        }
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        mListener = listener;
    }

    /** Called when the button at position is tapped. */
    protected abstract void onToggle(int position);

    /** Shows the button at position as checked (dark) or not (light). */
    protected void setButtonChecked(int position, boolean checked) {
        TextView button = (TextView) getChildAt(position);
        button.setBackgroundColor(checked ? Color.DKGRAY : Color.LTGRAY);
        button.setTextColor(checked ? Color.WHITE : Color.BLACK);
    }
}
