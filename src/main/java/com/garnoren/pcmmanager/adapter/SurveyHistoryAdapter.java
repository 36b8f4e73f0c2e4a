/*
 * Lists recorded surveys in a multi-select RecyclerView, with the newest start date first. Each
 * row shows the survey's start and end times, then its custom name or locator id with a pluralised
 * count of its data points. Tapping a row opens a survey detail screen for the Google or Baidu map
 * provider, depending on the map_provider preference, and passes the survey's logId as "SurveyId".
 * setActive paints the selection highlight on the row's cell_layout.
 */
package com.garnoren.pcmmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.davidecirillo.multichoicerecyclerview.MultiChoiceAdapter;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.activity.SurveyDetailActivity;
import com.garnoren.pcmmanager.activity.SurveyDetailActivityBaidu;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SurveyHistoryAdapter extends MultiChoiceAdapter<SurveyHistoryAdapter.SurveyHistoryViewHolder> {


    private List<SurveyLog> mSurveyRecords;
    private Context mContext;

    public SurveyHistoryAdapter(Context context, RealmResults<SurveyLog> surveyRecords) {
        mContext = context;
        // Sorts by startDate in descending order, so position 0 is the survey that started most
        // recently. Binding, clicks and the count all index into this sorted list.
        mSurveyRecords = surveyRecords.sort("startDate", Sort.DESCENDING);
    }

    @Override
    public SurveyHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.item_completed_survey, viewGroup, false);

        return new SurveyHistoryViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(SurveyHistoryViewHolder surveyHistoryViewHolder, int position) {
        super.onBindViewHolder(surveyHistoryViewHolder, position);

        SurveyLog surveyLog = mSurveyRecords.get(position);
        surveyHistoryViewHolder.bindContent(surveyLog);
    }

    @Override
    protected View.OnClickListener defaultItemViewClickListener(SurveyHistoryViewHolder viewHolder, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = PCMManagerApp.getApplicationSharedPreferences();
                // Only the exact value "google" opens the Google-map detail screen. Any other
                // value opens the Baidu-map screen. Never saved counts as "google", as at start.
                String mapProvider = sp.getString("map_provider", "google");
                if(mapProvider.equals("google")) {
                    Intent intent = new Intent(mContext, SurveyDetailActivity.class);
                    // The detail screen reads the "SurveyId" extra, which holds the survey's logId
                    // and not its position.
                    intent.putExtra("SurveyId", mSurveyRecords.get(position).getLogId());
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, SurveyDetailActivityBaidu.class);
                    intent.putExtra("SurveyId", mSurveyRecords.get(position).getLogId());
                    mContext.startActivity(intent);
                }
            }
        };
    }

    @Override
    protected void setActive(View view, boolean value) {
        // Rows without a cell_layout view are left unchanged. Otherwise the row is painted
        // selectedColor when selected and transparent when not.
        LinearLayout ll = view.findViewById(R.id.cell_layout);
        if (ll != null) {
            if (value) {
                int color = ContextCompat.getColor(mContext, R.color.selectedColor);
                ll.setBackgroundColor(color);
            } else {
                ll.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mSurveyRecords.size();
    }

    /**
     * ViewHolder for SurveyLog.
     */
    public class SurveyHistoryViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public TextView timestampTextView;
        public TextView catSerialTextView;

        /**
         * This is an inner class rather than a static one, so bindContent can reach the adapter's
         * mContext for plural resources.
         */
        public SurveyHistoryViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            timestampTextView = itemView.findViewById(R.id.timestamp_textview);
            catSerialTextView = itemView.findViewById(R.id.pcm_serial_textview);
        }

        /**
         * Builds "yyyy-MM-dd HH:mm - " from the start date and adds the end date in the same
         * pattern when there is one. Without an end date, the text ends at "start - " and the
         * event is logged. The second line uses the custom name when it is non-empty and the
         * locator id otherwise. That name is followed by " - " and the numberOfRecords plural,
         * which gets the data-point count both to choose the plural form and to fill in the
         * number.
         */
        public void bindContent(SurveyLog surveyLog) {

            // Timestamp
            String timestampString = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm - ", Locale.getDefault());
            timestampString = dateFormat.format(surveyLog.getStartDate());
            if (surveyLog.getEndDate() != null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                timestampString += dateFormat.format(surveyLog.getEndDate());
            } else
                Log.i("CS", "Could not get end date for survey");

            timestampTextView.setText(timestampString);

            // PCM Serial Number \ Custom survey name
            catSerialTextView.setText((surveyLog.getCustomName().length() > 0 ? surveyLog.getCustomName() : surveyLog.getLocatorId()) +
                        " - " +
                        mContext.getResources().getQuantityString
                            (R.plurals.numberOfRecords, surveyLog.getSurveyDataPoints().size(),
                                surveyLog.getSurveyDataPoints().size()));
        }
    }
}
