/*
 * Shows PCM data points as rows in a multi-select RecyclerView, each with a log index and
 * timestamp, a measurement line and a location line. The adapter keeps the points in a RealmList
 * and indexes it by adapter position for binding, clicks and the item count. onBindViewHolder
 * hands each point to the holder's bindContent together with mDoesShowSerial, and bindContent
 * reads the unit preference on every bind. A tap opens a dialog for that point through
 * PCMManagerApp, and setActive paints the selection highlight.
 */
package com.garnoren.pcmmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.davidecirillo.multichoicerecyclerview.MultiChoiceAdapter;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PCMDataPointAdapter extends MultiChoiceAdapter<PCMDataPointAdapter.PCMDataPointViewHolder> {

    /**
     * Backing list for every position-based lookup: binding, clicks and getItemCount all index
     * into it.
     */
    private RealmList<PCMDataPoint> mPCMDatapoints;
    private Context mContext;
    /**
     * When true, the point's device name is added to the location line. Only the RealmResults
     * constructor sets it.
     */
    private boolean mDoesShowSerial = false;

    /**
     * Uses the caller's RealmList directly, so changes to that list appear here. The device name
     * stays hidden.
     */
    public PCMDataPointAdapter(Context context, RealmList<PCMDataPoint> pcmDatapoints) {
        mPCMDatapoints = pcmDatapoints;
        mContext = context;
    }

    public PCMDataPointAdapter(Context context, RealmResults<PCMDataPoint> pcmDataPoints) {
        mPCMDatapoints = new RealmList<PCMDataPoint>();
        // Copies every result into a new standalone RealmList, so which points are listed is fixed
        // when the adapter is built.
        mPCMDatapoints.addAll(pcmDataPoints.subList(0, pcmDataPoints.size()));
        mDoesShowSerial = true;

        mContext = context;
    }

    @Override
    public PCMDataPointViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View rootView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.item_pcm_datapoint, viewGroup, false);

        return new PCMDataPointViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(PCMDataPointViewHolder pcmDataPointViewHolder, int i) {
        // Calls the MultiChoiceAdapter base first so that it can apply its own per-row handling
        // before the content is filled in.
        super.onBindViewHolder(pcmDataPointViewHolder, i);

        // Get the PCMDataPoint for the ViewHolder
        PCMDataPoint pcmDataPoint = mPCMDatapoints.get(i);

        // Bind the PCMDataPoint content to the ViewHolder
        pcmDataPointViewHolder.bindContent(mContext, pcmDataPoint, mDoesShowSerial);
    }

    @Override
    protected void setActive(View view, boolean value) {
        // Rows without a cell_layout view are left unchanged. Otherwise the row is painted
        // selectedColor when value is true and transparent when false.
        RelativeLayout cellLayout = view.findViewById(R.id.cell_layout);
        if (cellLayout != null) {
            if (value) {
                int color = ContextCompat.getColor(mContext, R.color.selectedColor);
                cellLayout.setBackgroundColor(color);
            } else {
                cellLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected View.OnClickListener defaultItemViewClickListener(final PCMDataPointViewHolder viewHolder, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The point is looked up by the position captured when the listener was created,
                // and the last two arguments are always false and 0.
                PCMManagerApp.showDialogForDataPoint(mContext,
                        mPCMDatapoints.get(position),
                        false, 0);
            }
        };
    }

    @Override
    public int getItemCount() {
        return mPCMDatapoints.size();
    }

    /**
     * RecyclerView holder.
     */
    public static class PCMDataPointViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView timestampTextView;
        public TextView measurementsTextView;
        public TextView latLongTextView;
        public ImageView statusView;

        public PCMDataPointViewHolder(View itemView) {
            super(itemView);

            timestampTextView = itemView.findViewById(R.id.datapoint_timestamp_textview);
            latLongTextView = itemView.findViewById(R.id.datapoint_location_textview);
            statusView = itemView.findViewById(R.id.datapoint_fault_level_imageview);
            measurementsTextView = itemView.findViewById(R.id.datapoint_dp_cr_vl_textview);

            rootView = itemView;
        }

        public void bindContent(Context context, PCMDataPoint pcmDataPoint, boolean doesShowSerial) {
            // Timestamp
            String timestampString = "";
            // The row text comes out as "<logIndex> - yyyy-MM-dd HH:mm:ss".
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            timestampString = pcmDataPoint.getLogIndex() + " - " + formatter.format(pcmDataPoint.getTimestamp());

            String modeLabel = "";
            // An mf value of exactly "0" gives the PCM mode label. Any other value gives the
            // locator label.
            if (pcmDataPoint.getMf().equals("0"))
                modeLabel = context.getString(R.string.mode_pcm);
            else
                modeLabel = context.getString(R.string.mode_locator);

            // Measurements
            String measurements = "";

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());


            // An F1 of -1 means there is no depth, so the else branch shows the not_applicable
            // string in place of a depth.
            if (pcmDataPoint.getF1() != -1) {
                // Only the exact value "imperial" converts to feet. If the preference was never
                // saved, it falls back to metres.
                String unitSetting = sp.getString("unit_list", "metric");

                int stringResource = R.string.datapoint_measurements;

                Log.i("CS", "Data point: " + pcmDataPoint.getId() + " : Raw depth " + pcmDataPoint.getF1() + " : Cover depth " + pcmDataPoint.getCoverDepth());

                String depthText = "";
                // A cover depth of 0, or one equal to F1, means there is no separate cover depth,
                // so the raw F1 depth is shown with the plain template.
                if (pcmDataPoint.getCoverDepth() == 0 || pcmDataPoint.getCoverDepth() == pcmDataPoint.getF1()) {
                    // Devices below Android M get the _UTF variant of each template.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        stringResource = R.string.datapoint_measurements;
                    else
                        stringResource = R.string.datapoint_measurements_UTF;
                    if(unitSetting.equals("imperial")) {
                        // Converts metres to feet at 3.28084 per metre, so 1.5 becomes "4.92"
                        // followed by the feet string. String.format uses the default locale, so
                        // the decimal separator can be a comma.
                        depthText = String.format("%.2f", pcmDataPoint.getF1() * 3.28084) +
                                context.getString(R.string.feet);
                    } else
                        depthText = String.format("%.2f", pcmDataPoint.getF1()) +
                                context.getString(R.string.metres);
                } else {
                    stringResource = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                            R.string.datapoint_measurements_coverDepth :
                            R.string.datapoint_measurements_coverDepth_UTF;

                    if(unitSetting.equals("imperial")) {
                        depthText = String.format("%.2f", pcmDataPoint.getCoverDepth() * 3.28084) +
                                context.getString(R.string.feet);
                    } else
                        depthText = String.format("%.2f", pcmDataPoint.getCoverDepth()) +
                                context.getString(R.string.metres);
                }

                // Converts F8 to decibels after scaling it by 1000. For example, 0.1 becomes 100
                // and gives 40 dB, 0.001 gives 0 dB, and 0 gives negative infinity.
                float dbValue = (float) (20 * Math.log10(pcmDataPoint.getF8()*1000));
                // The template's arguments are depth text, F2, dB to four decimals and
                // "<mode>-<logId>".
                measurements = context.getString(stringResource,
                        depthText,
                        String.valueOf(pcmDataPoint.getF2()),
                        String.format("%.4f",dbValue),
                        modeLabel+"-"+pcmDataPoint.getLogId());
            } else {
                float dbValue = (float) (20 * Math.log10(pcmDataPoint.getF8()*1000));
                measurements = context.getString(R.string.datapoint_measurements,
                        context.getString(R.string.not_applicable),
                        String.valueOf(pcmDataPoint.getF2()),
                        String.format("%.4f",dbValue),
                        modeLabel+"-"+pcmDataPoint.getLogId());
            }

            timestampTextView.setText(timestampString);
            measurementsTextView.setText(measurements);

            // Location
            if (pcmDataPoint.getGpsFixQuality().equals("0") && pcmDataPoint.getExternalFixQuality() == 0) {

                if (doesShowSerial) {
                    latLongTextView.setText(pcmDataPoint.getDeviceName());
                    latLongTextView.setTypeface(null, Typeface.NORMAL);
                } else
                    latLongTextView.setVisibility(View.GONE);
            } else {
                latLongTextView.setVisibility(View.VISIBLE);
                // An external fix wins over the GPS fix whenever its quality is above 0. Its
                // coordinates are shown in bold and followed by " *".
                if (pcmDataPoint.getExternalFixQuality() > 0) {
                    latLongTextView.setText("(" + pcmDataPoint.getExternalLatitude() + ", " + pcmDataPoint.getExternalLongitude() + ") *");
                    latLongTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    latLongTextView.setText("(" + pcmDataPoint.getLatitude() + ", " + pcmDataPoint.getLongitude() + ")");
                    latLongTextView.setTypeface(null, Typeface.NORMAL);
                }

                if (doesShowSerial) {
                    // Appending the device name resets the typeface to normal, so the bold marking
                    // for an external fix is not kept when the serial is shown.
                    latLongTextView.setText(latLongTextView.getText() + ", " + pcmDataPoint.getDeviceName());
                    latLongTextView.setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }
}
