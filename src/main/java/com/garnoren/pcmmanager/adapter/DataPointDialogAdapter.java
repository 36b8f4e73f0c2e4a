/*
 * Supplies the two pages of a data point dialog to a ViewPager: page 0 shows the point's log
 * index, time, measurements, position, a static map image and navigation buttons, and page 1 edits
 * the point's comment. On the details page the external fix is preferred when its quality is above
 * 0, and otherwise the internal GPS position is used unless its quality is "0". The map_provider
 * preference decides whether coordinates pass through the converter, which static map service is
 * loaded and which walk activity opens. The edit page writes the comment to Realm once typing
 * pauses, looking the record up by the id captured at construction.
 */
package com.garnoren.pcmmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.activity.WalkBackActivity;
import com.garnoren.pcmmanager.activity.WalkBackActivityBaidu;
import com.garnoren.pcmmanager.activity.WalkForwardActivity;
import com.garnoren.pcmmanager.activity.WalkForwardActivityBaidu;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.util.CoordConverter;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Pager adapter for the data point dialog: a details page and a comment edit page.
 */

public class DataPointDialogAdapter extends PagerAdapter {
    private Context mContext;
    private PCMDataPoint mPcmDataPoint;
    private MaterialDialog mMaterialDialog;
    /**
     * Id the comment save looks up; it comes from the constructor argument.
     */
    private String dataPointId;
    private Boolean enableWalk;
    private CoordConverter coordConverter = new CoordConverter();
    /**
     * Passed unchanged to the coordinate converter on every conversion.
     */
    public int showConverted = 0;
    Boolean fakeData = false;

    public DataPointDialogAdapter(Context context, PCMDataPoint pcmDataPoint, MaterialDialog materialDialog,
                                  Boolean enableWalk, int showConverted) {
        mContext = context;
        mPcmDataPoint = pcmDataPoint;
        // When the flag is set the details page shows a fixed sample point, but comment saves
        // still target the id of the point passed in, because dataPointId is read from the
        // argument.
        if (fakeData) {
            mPcmDataPoint = fakeData();
        }
        mMaterialDialog = materialDialog;
        dataPointId = pcmDataPoint.getId();
        this.enableWalk = enableWalk;
        this.showConverted = showConverted;


    }

    /**
     * Builds an unsaved point with fixed measurement, fix and position values, used only when the
     * fakeData flag is set.
     */
    PCMDataPoint fakeData() {
        PCMDataPoint fakeDataPoint = new PCMDataPoint();
        float lat = (float) 39.85176;
        fakeDataPoint.setLatitude(lat);
        float lng = (float) 116.69171;
        fakeDataPoint.setLongitude(lng);
        fakeDataPoint.setTimestamp(new Date());
        fakeDataPoint.setGpsFixQuality("1");
        fakeDataPoint.setF3(new Float(1.0));
        fakeDataPoint.setF8(new Float(1.0));
        fakeDataPoint.setMf("0");
        fakeDataPoint.setUserComment("");
        fakeDataPoint.setLogIndex(0);
        fakeDataPoint.setDeviceName("Locator");
        fakeDataPoint.setExternalLatitude(39.851600646972656);
        fakeDataPoint.setExternalLongitude(116.69149780273438);
        fakeDataPoint.setExternalFixQuality(1);
        return fakeDataPoint;
    }

    PCMDataPoint fakeExternalLocation() {
        PCMDataPoint fakeLocation = new PCMDataPoint();
        double changeLat = 39.85054;
        double changeLon = 116.69049;
        fakeLocation.setLatitude((float) changeLat);
        fakeLocation.setLongitude((float) changeLon);
        return fakeLocation;
    }

    PCMDataPoint fakeLocation() {
        PCMDataPoint fakeLocation = new PCMDataPoint();
        double changeLat = 39.85161;
        double changeLon = 116.69156;
        fakeLocation.setLatitude((float) changeLat);
        fakeLocation.setLongitude((float) changeLon);
        return fakeLocation;
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated root itself as the page key, so identity comparison
        // is enough; the cast expects both page layouts to have a LinearLayout root.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {



        // Captured by the click listeners below, which read map_provider again at click time, so a
        // provider change made while the dialog is open decides which activity starts.
        SharedPreferences sp = PCMManagerApp.getApplicationSharedPreferences();

        switch (position) {
            case 0:

                LayoutInflater inflater = LayoutInflater.from(mContext);
                View layout = inflater.inflate(R.layout.dialog_log_record, container, false);

                TextView logIdTextView = layout.findViewById(R.id.log_id_text_view);
                // Shows, e.g., "12 - Locator" for log index 12 on that device.
                logIdTextView.setText((mPcmDataPoint.getLogIndex() + " - " + mPcmDataPoint.getDeviceName()));


                String timeStampStr;
                // A missing timestamp or any formatting failure falls back to a fixed message
                // instead of failing the page.
                try {

                    SimpleDateFormat formatter;
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    timeStampStr = formatter.format(mPcmDataPoint.getTimestamp());
                } catch (Exception ex) {
                    Timber.w(("Error getting date/time : " + ex));
                    timeStampStr = "Error getting date/time";
                }
                TextView timestampTV = layout.findViewById(R.id.log_timestamp_text_view);
                timestampTV.setText(timeStampStr);
                String modeText;
                // A mode flag of "0" shows the PCM label; any other value shows the locator label.
                if (mPcmDataPoint.getMf().equals("0")) {
                    modeText = mContext.getString(R.string.mode_pcm);
                } else {
                    modeText = mContext.getString(R.string.mode_locator);
                }

                TextView dpCrTextView = layout.findViewById(R.id.datapoint_dp_cr_textview);

                // The unit setting is read from the default preferences, with metric as the
                // fallback.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

                // -1 marks an invalid depth value
                if (mPcmDataPoint.getF1() != -1.0F) {
                    // For example, 2.5 m with the imperial setting becomes 2.5 × 3.28084 = 8.2021,
                    // shown as "8.20" plus the feet string; String.format uses the default locale,
                    // so the decimal separator can be a comma.
                    float depthMetres = mPcmDataPoint.getF1();

                    String unitSetting = prefs.getString("unit_list", "metric");
                    String depthText;

                    if (unitSetting.equals("imperial")) {
                        depthText = String.format("%.2f", depthMetres * 3.28084) + mContext.getString(R.string.feet);
                    } else {
                        depthText = String.format("%.2f", depthMetres) + mContext.getString(R.string.metres);
                    }

                    // Below Android M a separate string resource variant is used; both variants
                    // take the depth text and F2.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        dpCrTextView.setText(mContext.getString(R.string.datapoint_measurements_multiline_1_UTF, depthText, String.valueOf(mPcmDataPoint.getF2())));
                    } else {
                        dpCrTextView.setText(mContext.getString(R.string.datapoint_measurements_multiline_1, depthText, String.valueOf(mPcmDataPoint.getF2())));
                    }

                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        dpCrTextView.setText(mContext.getString(R.string.datapoint_measurements_multiline_1_UTF, mContext.getString(R.string.not_applicable), String.valueOf(mPcmDataPoint.getF2())));
                    } else {
                        dpCrTextView.setText(mContext.getString(R.string.datapoint_measurements_multiline_1, mContext.getString(R.string.not_applicable), String.valueOf(mPcmDataPoint.getF2())));
                    }
                }

                TextView vlMdTextView = layout.findViewById(R.id.datapoint_vl_md_textview);

                // F8 is scaled by 1000 and converted to decibels, e.g. F8 = 1.0 gives 1000 and 20
                // × log10(1000) = 60, shown as "60.0000"; an F8 of 0 gives negative infinity.
                double uV = mPcmDataPoint.getF8() * 1000.0;
                float dB = (float) (20 * Math.log10(uV));
                vlMdTextView.setText(mContext.getString(R.string.datapoint_measurements_multiline_2, String.format("%.4f", dB), modeText + "-" + mPcmDataPoint.getLogId()));

                float uA = (float) (mPcmDataPoint.getF3() * 1000);
                float dBuA = (float) (20 * Math.log10(uA));

                // Read from the app preferences with "google" as the default; the map section
                // below treats any value other than "google" as Baidu.
                String mapProvider = sp.getString("map_provider", "google");

                //GPS fix quality
                if (mPcmDataPoint.getExternalFixQuality() > 0) {
                    // The external fix wins whenever its quality is above 0, even if the internal
                    // GPS also has a fix.
                    LatLng extLL = new LatLng(mPcmDataPoint.getExternalLatitude(), mPcmDataPoint.getExternalLongitude());
                    if (mapProvider.equals("baidu")) {
                        //转换坐标
                        extLL = coordConverter.coordConverter(extLL, showConverted);
                    }
                    //Set position values on screen
                    TextView latLongTV = layout.findViewById(R.id.log_position_text_view);
                    // The trailing "*" and the bold face mark the position as coming from the
                    // external fix.
                    latLongTV.setText("(" + extLL.latitude + ", " + extLL.longitude + ") *");
                    ((TextView) layout.findViewById(R.id.log_position_text_view)).setTypeface(null, Typeface.BOLD);
                } else {
                    // With no external fix, the internal position is shown only when its fix
                    // quality is not "0".
                    if (!mPcmDataPoint.getGpsFixQuality().equals("0")) {
                        Timber.w("Data point lat/long : " + mPcmDataPoint.getLatitude() + "," + mPcmDataPoint.getLongitude());
                        LatLng extLL = new LatLng(mPcmDataPoint.getLatitude(), mPcmDataPoint.getLongitude());
                        if (mapProvider.equals("baidu")) {
                            //转换坐标
                            extLL = coordConverter.coordConverter(extLL, showConverted);
                        }
                        //Set position values on screen
                            TextView datapointTV = layout.findViewById(R.id.log_position_text_view);
                            // Wrapping in Float prints the converted coordinates at float
                            // precision, so fewer digits appear than for the external position.
                            datapointTV.setText("(" + (new Float(extLL.latitude)) + ", " + (new Float((extLL.longitude))) + ")");
                            ((TextView) layout.findViewById(R.id.log_position_text_view)).setTypeface(null, Typeface.NORMAL);
                    } else {
                        ((TextView) layout.findViewById(R.id.log_position_text_view)).setTypeface(null, Typeface.NORMAL);
                        ((TextView) layout.findViewById(R.id.log_position_text_view)).setText("No GPS data");
                    }
                }
                //Static map image
                PCMManagerApp app = PCMManagerApp.getInstance();

                WebView mapWebView = layout.findViewById(R.id.map_webview);

                // The map is replaced by a not-available text when neither fix exists or the
                // network is unavailable.
                if ((mPcmDataPoint.getGpsFixQuality().equals("0") && mPcmDataPoint.getExternalFixQuality() == 0) || !app.isNetworkAvailable()) {
                    mapWebView.setVisibility(View.GONE);
                    layout.findViewById(R.id.not_available_text_view).setVisibility(View.VISIBLE);
                } else {
                    if (mapProvider.equals("google")) {
                        String url="";
                        if (mPcmDataPoint.getExternalFixQuality() > 0) {
                            // The Google static map receives the stored external coordinates
                            // unconverted, centred at zoom 14 in a 300x100 image with a green
                            // marker.
                            url="https://maps.googleapis.com/maps/api/staticmap?" +
                                    "center=" + mPcmDataPoint.getExternalLatitude() + "," + mPcmDataPoint.getExternalLongitude() +
                                    "&zoom=14" +
                                    "&size=300x100" +
                                    "&markers=color:green%7Clabel:S%7C" + mPcmDataPoint.getExternalLatitude() + "," + mPcmDataPoint.getExternalLongitude() +
                                    "&key=YOUR_GOOGLE_MAPS_API_KEY";

                        } else {
                            // Internal GPS coordinates get the same map but with a blue marker.
                            url="https://maps.googleapis.com/maps/api/staticmap?" +
                                    "center=" + mPcmDataPoint.getLatitude() + "," + mPcmDataPoint.getLongitude() +
                                    "&zoom=14" +
                                    "&size=300x100" +
                                    "&markers=color:blue%7Clabel:S%7C" + mPcmDataPoint.getLatitude() + "," + mPcmDataPoint.getLongitude() +
                                    "&key=YOUR_GOOGLE_MAPS_API_KEY";

                        }
                        mapWebView.loadUrl(url);

                    } else {
                        if (mPcmDataPoint.getExternalFixQuality() > 0) {
                            LatLng extLL = new LatLng(mPcmDataPoint.getExternalLatitude(), mPcmDataPoint.getExternalLongitude());
                            extLL = coordConverter.coordConverter(extLL, showConverted);
                            // Baidu coordinates are converted first, and the Baidu static image
                            // request lists longitude before latitude in both centre and marker.
                            String url = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK" +
                                    "&mcode=YOUR_BAIDU_MCODE" +
                                    "&center=" + extLL.longitude + "," + extLL.latitude +
                                    "&width=300&height=100&zoom=18" +
                                    "&markers=" + extLL.longitude + "," + extLL.latitude;
                            mapWebView.loadUrl(url);

                        } else {
                            LatLng extLL = new LatLng(mPcmDataPoint.getLatitude(), mPcmDataPoint.getLongitude());
                            extLL = coordConverter.coordConverter(extLL, showConverted);
                            Log.d("Longitude", mPcmDataPoint.getLongitude()+"Latitude"+mPcmDataPoint.getLatitude());

                            String url = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK" +
                                    "&mcode=YOUR_BAIDU_MCODE" +
                                    "&center=" + extLL.longitude + "," + extLL.latitude +
                                    "&width=300&height=100&zoom=18" +
                                    "&markers=" + extLL.longitude + "," + extLL.latitude;
                            mapWebView.loadUrl(url);
                        }
                    }
                }

                // Show walk back and forward buttons OR go-to-location button
                ImageButton walkBackButton = layout.findViewById(R.id.walk_backward_button);
                ImageButton walkForwardButton = layout.findViewById(R.id.walk_forward_button);

                // enableWalk shows the walk back/forward pair; otherwise the single go-to-location
                // button is shown.
                if (enableWalk) {
                    layout.findViewById(R.id.walk_option).setVisibility(View.VISIBLE);

                    if (mPcmDataPoint.getGpsFixQuality().equals("0")) {
                        Log.i("CS", "No GPS Fix quality (=0)");
                    } else {
                        Log.i("CS", "GPS fix " + mPcmDataPoint.getGpsFixQuality() + " " + mPcmDataPoint.getLogIndex());
                    }

                    if (mPcmDataPoint.getGpsFixQuality() == null) {
                        Log.i("CS", "No GPS Fix quality (=null)");
                    } else {
                        Log.i("CS", "GPS fix " + mPcmDataPoint.getGpsFixQuality() + " " + mPcmDataPoint.getLogIndex());
                    }

                    if (mPcmDataPoint.getExternalFixQuality() == 0) {
                        Log.i("CS", "No external GPS Fix quality");
                    } else {

                        Log.i("CS", "External GPS fix " + mPcmDataPoint.getExternalFixQuality() + " " + mPcmDataPoint.getLogIndex());
                    }

                    //Enable walking only when there is GPS data
                    if ((!mPcmDataPoint.getGpsFixQuality().equals("0") &&
                            mPcmDataPoint.getGpsFixQuality() != null) ||
                            mPcmDataPoint.getExternalFixQuality() != 0
                            ) {
                        // Listeners are attached only when the internal or the external fix
                        // exists; without either, both buttons are disabled instead.
                        walkForwardButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is cancelled before the walk activity opens; the
                                // activity receives only the point id and loads the point itself.
                                mMaterialDialog.cancel();

                                if (sp.getString("map_provider", "google").equals("google")) {
                                    Intent intent = new Intent(mContext, WalkForwardActivity.class);
                                    intent.putExtra("datapointId", mPcmDataPoint.getId());
                                    mContext.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, WalkForwardActivityBaidu.class);
                                    intent.putExtra("datapointId", mPcmDataPoint.getId());
                                    mContext.startActivity(intent);
                                }
                            }
                        });

                        walkBackButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.cancel();

                                if (sp.getString("map_provider", "google").equals("google")) {
                                    // The walk back screen is opened through the activity's own
                                    // start helper with a title resource.
                                    WalkBackActivity.start(mContext, mPcmDataPoint.getId(), R.string.title_activity_walk_back);
                                } else {
                                    WalkBackActivityBaidu.start(mContext, mPcmDataPoint.getId(), R.string.title_activity_walk_back);
                                }
                            }
                        });
                    } else {
                        walkBackButton.setEnabled(false);
                        walkForwardButton.setEnabled(false);
                    }
                } else {
                    // Unlike the walk buttons, this button does not cancel the dialog before
                    // starting the activity.
                    layout.findViewById(R.id.go_to_option).setVisibility(View.VISIBLE);
                    if (mPcmDataPoint.getGpsFixQuality().equals("0") && mPcmDataPoint.getExternalFixQuality() == 0) {
                        layout.findViewById(R.id.go_to_location_button).setEnabled(false);
                    } else {
                        layout.findViewById(R.id.go_to_location_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sp.getString("map_provider", "google").equals("google")) {
                                    Intent intent = new Intent(mContext, WalkForwardActivity.class);
                                    intent.putExtra("datapointId", mPcmDataPoint.getId());
                                    mContext.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, WalkForwardActivityBaidu.class);
                                    intent.putExtra("datapointId", mPcmDataPoint.getId());
                                    mContext.startActivity(intent);
                                }
                            }
                        });
                    }

                }

                // The page must be added to the container and the same view returned, because
                // isViewFromObject and destroyItem both rely on that object.
                container.addView(layout);
                return layout;

            // Every position other than 0 builds the edit page; with a count of 2, that means
            // position 1.
            default:
                LayoutInflater editInflater = LayoutInflater.from(mContext);
                View editLayout = editInflater.inflate(R.layout.dialog_log_record_edit, container, false);

                TextInputEditText commentsEditText = editLayout.findViewById(R.id.comments_edit_text);
                // The text is set before the watcher is added, so filling in the existing comment
                // does not trigger a save.
                commentsEditText.setText(mPcmDataPoint.getUserComment());

                commentsEditText.addTextChangedListener(new TextWatcher() {
                    // No timer (and no thread) until the first edit
                    private Timer timer;
                    // Quiet period in milliseconds before a save runs.
                    private final long DELAY = 1000;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    // Saves the comment once typing has paused for DELAY ms
                    @Override
                    public void afterTextChanged(final Editable s) {
                        // Each edit cancels the pending save and schedules a new one, so typing
                        // "abc" quickly yields a single save of "abc" about a second after the
                        // last key.
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        // A local copy keeps the reference to this specific timer, since the field
                        // may already point to a newer timer when this task runs.
                        final Timer saveTimer = timer;
                        timer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on the timer's own thread, so a Realm instance is
                                        // opened and closed here rather than reused from the UI
                                        // thread.
                                        Realm instance = Realm.getDefaultInstance();
                                        instance.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // The record is fetched by id inside the transaction
                                                // on this thread, rather than using the adapter's
                                                // point object.
                                                PCMDataPoint updatePCMDataPoint = realm.where(PCMDataPoint.class).equalTo("id", dataPointId).findFirst();
                                                updatePCMDataPoint.setUserComment(s.toString());
                                                realm.copyToRealmOrUpdate(updatePCMDataPoint);
                                            }
                                        });
                                        instance.close();
                                        // The save was this timer's only task, so its thread ends here
                                        saveTimer.cancel();
                                    }
                                },
                                DELAY
                        );
                    }
                });

                container.addView(editLayout);
                return editLayout;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page that instantiateItem added; the cast expects the LinearLayout root
        // returned there.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        // Two pages: details and comment edit.
        return 2;
    }
}
