/*
 * Holds one PCM record as a Realm-stored object that Jackson maps to and from JSON using the
 * column keys in the property order, and that map clustering shows as a marker. After the raw
 * columns are filled, setupPoint stamps the record. It builds a UTC timestamp from the RY, RM, RD
 * and RT strings and forms the primary-key id from the device name, log index and that time. If
 * the external GPS service appears among running services, it also copies values from a stored
 * external GPS point. Some setters derive further fields as they store: F3 and F8 also set dB
 * values, and pipe diameter sets cover depth in metres and feet.
 */
package com.garnoren.pcmmanager.model;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.garnoren.pcmmanager.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Class for a data point providing PCM data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({
        "START_SYMBOL",
        "Format",
        "Version",
        "Index",
        "Mode",
        "Frequency",
        "LogId",
        "LocData",
        "F1",
        "F2",
        "F3",
        "F4",
        "F5",
        "F6",
        "MF",
        "F7",
        "F8",
        "F9",
        "RD",
        "RM",
        "RY",
        "RT",
        "RU",
        "GM",
        "LA",
        "LG",
        "GF",
        "GN",
        "HD",
        "GA"})
public class PCMDataPoint extends RealmObject implements ClusterItem, com.garnoren.pcmmanager.clusterutil.clustering.ClusterItem {

    // The unparsed input string exactly as passed to setupPoint; like every @JsonIgnore field it
    // stays out of the JSON mapping.
    @JsonIgnore
    private String rawRecord;
    // Set only in setupPoint as deviceName/logIndex/timestamp-millis, so two records from one
    // device with the same index and time get the same key.
    @JsonIgnore
    @PrimaryKey
    private String id;
    @JsonIgnore
    private String deviceName;
    // UTC instant parsed in setupPoint from the RY, RM, RD and RT strings; it stays null if that
    // parse fails.
    @JsonIgnore
    private Date timestamp;
    // Local clock time at which setupPoint ran, independent of the record's own time fields.
    @JsonIgnore
    private Date transferstamp;
    // Time of the external GPS point copied in by setupPoint; null when none was chosen.
    @JsonIgnore
    private Date externalGpsTimeStamp;

    @JsonProperty("Format")
    private String format;
    @JsonProperty("Version")
    private String version;
    @JsonProperty("Frequency")
    private String frequency;
    // Mapped to the JSON key "Index"; getIndex and getLogIndex both return it.
    @JsonProperty("Index")
    private int logIndex;

    @JsonProperty("Mode")
    private String mode;
    @JsonProperty("LocData")
    private String locData;
    @JsonProperty("LA")
    private float latitude;
    @JsonProperty("LG")
    private float longitude;
    @JsonProperty("F1")
    private float f1;
    @JsonProperty("F2")
    private float f2;
    @JsonProperty("F3")
    private float f3;
    @JsonProperty("F4")
    private float f4;
    @JsonProperty("F5")
    private String f5;
    @JsonProperty("F6")
    private String f6;
    @JsonProperty("F7")
    private float f7;
    @JsonProperty("F8")
    private float f8;
    @JsonProperty("F9")
    private String f9;
    @JsonProperty("GF")
    private String gpsFixQuality;

    @JsonIgnore
    private String surveyId;

    // Drawable resource id for the marker; getBitmapDescriptor overwrites it on every call.
    @JsonIgnore
    private int extBitmap;

    @JsonProperty("SURVEY")
    private String surveyName;

    @JsonProperty("COMMENT")
    private String userComment;
    @JsonProperty("LogId")
    private String logId;
    @JsonProperty("MF")
    private String mf;
    @JsonProperty("DIA")
    private double pipeDiameter;
    @JsonIgnore
    private float surveyLogDistance;
    @JsonProperty("RD")
    private String rd;
    @JsonProperty("RM")
    private String rm;
    @JsonProperty("RY")
    private String ry;
    @JsonProperty("RT")
    private String rt;
    @JsonProperty("RU")
    private String ru;
    @JsonProperty("GM")
    private String gm;
    // Boxed so it stays null until setupPoint copies an external point; the longitude below works
    // the same way.
    @JsonProperty("ELA")
    private Double externalLatitude;
    @JsonProperty("ELG")
    private Double externalLongitude;
    @JsonProperty("EGF")
    private int externalFixQuality;
    @JsonProperty("EGN")
    private int externalSatellitesCount;
    @JsonProperty("EHD")
    private float externalDilutionOfPrecision;
    @JsonProperty("EGA")
    private float externalAltitude;

    @JsonIgnore
    private String externalGPSName;

    // Derived only by setF8; setF3 fills f3dB the same way.
    @JsonIgnore
    private float f8dB;
    @JsonIgnore
    private float f3dB;

    @JsonIgnore
    private float currentLoss;
    @JsonIgnore
    private float currentLossImperial;

    @JsonIgnore
    private float locateCurrentLoss;
    @JsonIgnore
    private float locateCurrentLossImperial;

    @JsonIgnore
    private float surveyLogDistanceImperial;

    // Written through setCoverDepth, which also refreshes coverDepthImperial, so the two stay in
    // step.
    @JsonProperty("CoverDepth")
    private float coverDepth;
    @JsonProperty("CoverDepthImperial")
    private float coverDepthImperial;
    @JsonProperty("GN")
    private String gn;
    @JsonProperty("HD")
    private String hd;
    @JsonProperty("GA")
    private String ga;
    // Serialized as the first JSON key and preset by the constructor.
    @JsonProperty("START_SYMBOL")
    private String START_SYMBOL;

    // PCM data formats

    /**
     * PCM Data format 1
     */
    public static final String KEY_STRING_FORMAT_1 = "$PCMx,Format,Version,Index,Mode,Frequency,LogId,LocData,F1,F2,F3,F4,F5,F6,MF,F7,F8,F9,RD,RM,RY,RT,RU,GM,LA,LG,GF,GN,HD,GA";

    /**
     * PCM Data format 2
     */
    public static final String KEY_STRING_FORMAT_2 = "$PCMx,Format,Version,FS,Index,Mode,U1,U2,U3,LS,Ant,Du,Dv,Cu,Cv,Lu,Lv,Fu,Fv,MF,F7,F8,F9,RD,RM,RY,RT,RU,GM,LA,LG,GF,GN,HD,GA";


    /**
     * Default constructor needed for Realm java object.
     */
    public PCMDataPoint() {
        // Matches the first column of both key strings above, so a point built without input still
        // carries the record start symbol.
        START_SYMBOL = "$PCMx";
        // Zero marks "no external satellites" until setupPoint copies a count.
        externalSatellitesCount = 0;
    }

    public void setupPoint(String deviceName, String dataString, Context context) {
        // Logs the raw input before any parsing, so it is visible even if parsing fails later.
        Timber.w("Raw PCM Data point string: " + dataString);
        setRawRecord(dataString);
        setDeviceName(deviceName);
        // Taken from the phone clock, not from the record.
        setTransferstamp(new Date());

        // convert time string to date time stamp
        // drop the fractional seconds
        int pos =  getRT().indexOf(".");
        // The fractional seconds are cut at the first '.'; a time without one is kept whole.
        if (pos >= 0) {
            // getRT() must be non-null here, because indexOf is called on it; the same holds for
            // RD, RM and RY below.
            rt = getRT().substring(0,pos);
        }

        // make sure each sub string is the right length to parse
        while (getRT().length() < 6) {
            // Left-pads to the six digits of HHmmss: "93015.25" is cut to "93015" and becomes
            // "093015", read as 09:30:15.
            rt = "0" + getRT();
        }
        while (getRD().length() < 2) {
            // Day and month are padded to two digits, for example "5" becomes "05"; the year
            // string is used as given.
            rd = "0" + getRD();
        }
        while (getRM().length() < 2) {
            rm = "0" + getRM();
        }
        Log.i("CS", "End while");
        // With RM "3", RD "5" and RT "93015", this gives RY followed by " 03 05 093015", which
        // matches the pattern below.
        String dateString = getRY() + " " + getRM() + " " + getRD() + " " + getRT();
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HHmmss", Locale.getDefault());
        // Reading the fields as UTC makes a record yield the same instant on any device, whatever
        // its time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));  // set this to UTC standard time
        Date pointDate = null;
        try {
            // A parse failure is only logged; pointDate then stays null and is stored as the
            // timestamp.
            pointDate = format.parse(dateString);
        } catch (ParseException e) {
            Timber.w(e);
        }
        setTimestamp(pointDate);

        // set the ID for the point
        setId(deviceName + "/"+ getLogIndex() +  "/" + getTimestamp().getTime());

        // if external GPS service is running, add the data to the data point

        // first, test if the service is running

        if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService", context)) {
            // find the datapoint from the database
            Realm realm = Realm.getDefaultInstance();
            // The window is 5 × 60 × 1000 = 300,000 ms on each side of the point's time; pointDate
            // must be non-null to build it.
            Date dateBefore = new Date(pointDate.getTime() - 5/*min*/ * 60 * 1000);
            Date dateAfter = new Date(pointDate.getTime() + 5/*min*/ * 60 * 1000);
            // Every stored external GPS point, kept as the fallback pool when there is no single
            // exact match.
            final RealmResults<ExternalGPSDatapoint> allPoints = realm.where(ExternalGPSDatapoint.class).findAll();
            RealmResults<ExternalGPSDatapoint> realmResults = realm.where(ExternalGPSDatapoint.class)
                    // query for exact date/time match
                    .equalTo("timeStamp", pointDate)
                    .findAll();

            // use the exact match, otherwise the latest stored point
            ExternalGPSDatapoint closestExternalGPSDataPoint = null;
            // Only a single exact timestamp match is used. With zero or several matches, the
            // newest stored external point is taken instead, if it lies within five minutes of
            // this point's time.
            if (realmResults.size() == 1) {
                // An exact match needs no window check, since its time equals the point's time.
                closestExternalGPSDataPoint = realmResults.first();
            } else if (allPoints.size() > 0) {
                if (allPoints.size() == 1) {
                    closestExternalGPSDataPoint = allPoints.first();
                } else {
                    // sort by time stamp and take the latest one
                    final RealmResults<ExternalGPSDatapoint> sortedPoints = allPoints.sort("timeStamp", Sort.ASCENDING);
                    // With ascending order, last() is the newest stored external point.
                    closestExternalGPSDataPoint = sortedPoints.last();
                }
                // The fallback is dropped if it lies more than five minutes before or after the
                // point's time.
                if (closestExternalGPSDataPoint.getTimeStamp().before(dateBefore)
                        || closestExternalGPSDataPoint.getTimeStamp().after(dateAfter)) {
                    closestExternalGPSDataPoint = null;
                }
            }

            // With no stored external point in the window, the external fields keep their defaults,
            // for example a satellite count of 0 from the constructor.
            if (closestExternalGPSDataPoint != null) {
                // Values are copied into this object's own fields before the Realm is closed,
                // because managed results cannot be read after close.
                externalLatitude = closestExternalGPSDataPoint.getLatitude();
                externalLongitude = closestExternalGPSDataPoint.getLongitude();
                externalAltitude = closestExternalGPSDataPoint.getAltitude();
                externalDilutionOfPrecision = closestExternalGPSDataPoint.getDilutionOfPrecision();
                setExternalFixQuality(closestExternalGPSDataPoint.getFixQuality());
                setExternalSatellitesCount(closestExternalGPSDataPoint.getSatellitesCount());
                externalGpsTimeStamp = closestExternalGPSDataPoint.getTimeStamp();
                setExternalGPSName(closestExternalGPSDataPoint.getDeviceName());
            }
            // Pairs with getDefaultInstance above; every opened instance needs its own close.
            realm.close();
            Log.i("CS","Finished adding external GPS data to datapoint");
        } else {
            Log.i("CS", "External GPS service is not running, will not add external GPS data point");
        }

    }

    // getters for the datapoint

    public String getStartSymbol() {
        return START_SYMBOL;
    }

    public String getFormat() {
        return format;
    }

    public String getVersion() {
        return version;
    }

    // Returns the same field as getLogIndex.
    public int getIndex() {
        return logIndex;
    }

    public String getFrequency() {
        return frequency;
    }

    public float getF4() {
        return f4;
    }

    public String getF5() {
        return f5;
    }

    public String getF6() {
        return f6;
    }

    public String getF9() {
        return f9;
    }

    public String getRD() {
        return rd;
    }

    public String getRM() {
        return rm;
    }

    public String getRY() {
        return ry;
    }

    public String getRT() {
        return rt;
    }

    public String getRU() {
        return ru;
    }

    public String getGN() {
        return gn;
    }

    public String getHD() {
        return hd;
    }

    public String getGA() {
        return ga;
    }

    public float getEHD() {
        return externalDilutionOfPrecision;
    }

    public float getEGA() {
        return externalAltitude;
    }

    public float getF2() {
        return f2;
    }

    public float getF7() {
        return f7;
    }
    public void setF7(float f7) {
        // Only one 360 is subtracted: 370 becomes 10, but 725 becomes 365; values below 360,
        // negatives included, are kept as given.
        if (f7 >= 360) {
            f7 = f7- 360;
        }
        this.f7 = f7;
    }

    public double getF8() {
        return f8;
    }

    public void setF8(float f8) {
        // The raw value is stored unclamped; only the local copy used for the dB conversion is
        // raised to 0.001.
        this.f8 = f8;
        // clamp to 0.001 before converting to dB
        if (this.f8 < 0.001 ) {
            f8 = 0.001f;
        }
        // 20·log10(1000·f8): 0.5 gives 20·log10(500) ≈ 53.98 dB, and any value up to the 0.001
        // floor gives 20·log10(1) = 0 dB.
        setF8dB((float)(20*Math.log10(1000*f8)));
    }

    public float getF3() {
        return f3;
    }
    public void setF3(float f3) {
        // Same scheme as setF8: the raw f3 is kept and the clamped copy feeds f3dB, so 0.002 gives
        // 20·log10(2) ≈ 6.02 dB.
        this.f3 = f3;
        // clamp to 0.001 before converting to dB
        if (this.f3 < 0.001 ) {
            f3 = 0.001f;
        }
        setF3dB((float)(20*Math.log10(1000*f3)));
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public float  getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLatitudeFromDouble(double latitude){
        // Narrowing to float keeps about seven significant digits of the coordinate.
        this.latitude = (float)latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setLongitudeFromDouble(double longitude){
        this.longitude = (float)longitude;
    }

    public int getLogIndex() {
        return logIndex;
    }

    public void setLogIndex(int logIndex) {
        this.logIndex = logIndex;
    }

    public String getRawRecord() {
        return rawRecord;
    }

    public void setRawRecord(String rawRecord) {
        this.rawRecord = rawRecord;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTransferstamp() {
        return transferstamp;
    }

    public void setTransferstamp(Date transferstamp) {
        this.transferstamp = transferstamp;
    }

    @Override
    @JsonIgnore
    public LatLng getPosition() {
        // Built fresh on every call from the float fields, widened to double; the Google Maps
        // clustering library places the item with it.
        return new LatLng(latitude, longitude);
    }

    @Override
    public com.baidu.mapapi.model.LatLng getPositionBaidu() {
        // Baidu's LatLng is built from the same stored coordinates, with no conversion between map
        // systems.
        return new com.baidu.mapapi.model.LatLng(latitude, longitude);
    }

    @Override
    public String getTitle() {
        // Fixed text, so every data point shows the same title and snippet.
        return "PCM Data Point";
    }

    @Override
    public String getSnippet() {
        return "Data Point";
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        // Any resource set through setBitmapDescriptor is replaced here each time the descriptor
        // is requested.
        extBitmap = R.drawable.icon_gcoding;
        return BitmapDescriptorFactory.fromResource(extBitmap);
    }

    public void setBitmapDescriptor(int resource) {
        extBitmap = resource;
    }


    // Returns a boxed Float built from the primitive field.
    public Float getSurveyLogDistance() {
        return surveyLogDistance;
    }

    public void setSurveyLogDistance(float d) {
        surveyLogDistance = d;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public String getGpsFixQuality() {
        return gpsFixQuality;
    }

    public void setGpsFixQuality(String gpsFixQuality) {
        this.gpsFixQuality = gpsFixQuality;
    }

    @JsonIgnore
    public Double getExternalLongitude() {
        return externalLongitude;
    }

    public void setExternalLongitude(double externalLongitude) {
        this.externalLongitude = externalLongitude;
    }

    @JsonIgnore
    public Double getExternalLatitude() {
        return externalLatitude;
    }

    public void setExternalLatitude(double externalLatitude) {
        this.externalLatitude = externalLatitude;
    }

    public int getExternalSatellitesCount() {
        return externalSatellitesCount;
    }

    public void setExternalSatellitesCount(int externalSatellitesCount) {
        this.externalSatellitesCount = externalSatellitesCount;
    }

    public float getF1() {
        return f1;
    }

    public void setF1(float f1) {
        this.f1 = f1;
        // getId() is null in this log until setupPoint has assigned the id.
        Log.i("CS","Set raw depth (f1) of data point " + getId() + ": " + f1);
    }

    public String getLogId() {
        return logId;
    }

    public String getMf() {
        return mf;
    }

    public void setMf(String mf) {
        this.mf = mf;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public double getPipeDiameter() {
        return pipeDiameter;
    }
    public void setPipeDiameter(double pipeDiameter) {
        this.pipeDiameter = pipeDiameter;
        // Cover depth is f1 plus half the diameter, with f1 read at this moment, so f1 must be set
        // first: f1 1.2 and diameter 0.4 give 1.4.
        setCoverDepth((float) (this.f1 + (pipeDiameter / 2.0)));
    }

    public String getSurveyName() {
        return surveyName;
    }

    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }

    public float getSurveyLogDistanceImperial() {
        return surveyLogDistanceImperial;
    }

    public void setSurveyLogDistanceImperial(float surveyLogDistanceImperial) {
        this.surveyLogDistanceImperial = surveyLogDistanceImperial;
    }

    public float getF8dB() {
        return f8dB;
    }

    public void setF8dB(float f8dB) {
        this.f8dB = f8dB;
    }

    public float getF3dB() {
        return f3dB;
    }

    public void setF3dB(float f3dB) {
        this.f3dB = f3dB;
    }

    public float getCurrentLoss() {
        return currentLoss;
    }

    public void setCurrentLoss(float currentLoss) {
        this.currentLoss = currentLoss;
    }

    public float getCurrentLossImperial() {
        return currentLossImperial;
    }

    public void setCurrentLossImperial(float currentLossImperial) {
        this.currentLossImperial = currentLossImperial;
    }

    public float getLocateCurrentLoss() {
        return locateCurrentLoss;
    }

    public void setLocateCurrentLoss(float locateCurrentLoss) {
        this.locateCurrentLoss = locateCurrentLoss;
    }

    public float getLocateCurrentLossImperial() {
        return locateCurrentLossImperial;
    }

    public void setLocateCurrentLossImperial(float locateCurrentLossImperial) {
        this.locateCurrentLossImperial = locateCurrentLossImperial;
    }

    public float getCoverDepth() {
        return coverDepth;
    }

    public void setCoverDepth(float coverDepth) {
        this.coverDepth = coverDepth;
        // Passes the metric value on; the imperial setter does the conversion itself.
        setCoverDepthImperial(coverDepth);
    }

    public float getCoverDepthImperial() {
        return coverDepthImperial;
    }

    // convert meters to feet
    public void setCoverDepthImperial(float coverDepth) {
        // Its argument is the metric depth, not feet: 1.4 m is stored as about 4.593 ft.
        this.coverDepthImperial = (float)(coverDepth * 3.28084);
    }

    public String getGm() {
        return gm;
    }

    public void setGm(String gm) {
        this.gm = gm;
    }

    public String getExternalGPSName() {
        return externalGPSName;
    }

    public void setExternalGPSName(String externalGPSName) {
        this.externalGPSName = externalGPSName;
    }

    public int getExternalFixQuality() {
        return externalFixQuality;
    }

    public void setExternalFixQuality(int externalFixQuality) {
        this.externalFixQuality = externalFixQuality;
    }

    /**
     * Check if the service with the given class name is running
     * @return true if service is running
     */
    private boolean isServiceRunning(String serviceClassName, Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Logs the running-service list, queried once here and again for the loop below.
        Log.i("CS","Services" + activityManager.getRunningServices(Integer.MAX_VALUE));
        // Integer.MAX_VALUE asks for every running service without a cap on the list length.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Needs an exact fully qualified class-name match; the first match ends the search
            // with true.
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        // Reached only when no running service has that class name, including when the list is
        // empty.
        return false;
    }
}
