// Stand-in for Android toggle switch's ToggleSwitch: single choice; the first label starts checked,
// and tapping another one checks it and reports (position, true) to the listener.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class ToggleSwitch extends BaseToggleSwitch {

    private int mCheckedPosition = -1;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getChildCount() > 0) {
            mCheckedPosition = 0;
            setButtonChecked(0, true);
        }
    }

    @Override
    protected void onToggle(int position) {
        if (position == mCheckedPosition) {
            return;
        }
        setButtonChecked(mCheckedPosition, false);
        mCheckedPosition = position;
        setButtonChecked(position, true);
        if (mListener != null) {
            mListener.onToggleSwitchChangeListener(position, true);
        }
    }
}
