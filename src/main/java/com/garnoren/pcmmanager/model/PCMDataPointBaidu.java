/*
 * Holds one decoded PCM survey record, mapped to JSON through Jackson annotations and placed on a
 * Baidu map as a cluster item. Once the RT, RD, RM and RY strings are set, setupPoint joins them
 * into a UTC timestamp and builds the id from the device name, log index and that timestamp. If
 * the external GPS service is running, setupPoint also copies the closest stored
 * ExternalGPSDatapoint from Realm into the external fields. Some setters derive other fields:
 * setF8 fills the decibel value, and setPipeDiameter derives cover depth from f1, which in turn
 * sets the imperial cover depth.
 */
package com.garnoren.pcmmanager.model;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garnoren.pcmmanager.clusterutil.clustering.ClusterItem;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"START_SYMBOL","Format", "Version", "Index", "Mode", "Frequency", "LogId", "LocData", "F1", "F2", "F3", "F4", "F5", "F6", "MF", "F7", "F8", "F9", "RD", "RM", "RY", "RT", "RU", "GM", "LA", "LG", "GF", "GN", "HD", "GA"})
public class PCMDataPointBaidu implements ClusterItem {

    // Comma-separated field order of one record layout; it matches the JsonPropertyOrder list,
    // with "$PCMx" in place of START_SYMBOL.
    private static final String KEY_STRING_FORMAT_1 = "$PCMx,Format,Version,Index,Mode,Frequency,LogId,LocData,F1,F2,F3,F4,F5,F6,MF,F7,F8,F9,RD,RM,RY,RT,RU,GM,LA,LG,GF,GN,HD,GA";

    // Second record layout: it adds FS before Index, replaces Frequency through F6 with the U1 to
    // Fv fields, and shares the MF to GA tail with the first layout.
    private static final String KEY_STRING_FORMAT_2 = "$PCMx,Format,Version,FS,Index,Mode,U1,U2,U3,LS,Ant,Du,Dv,Cu,Cv,Lu,Lv,Fu,Fv,MF,F7,F8,F9,RD,RM,RY,RT,RU,GM,LA,LG,GF,GN,HD,GA";

    @JsonProperty("START_SYMBOL")
    private String START_SYMBOL = "$PCMx";

    @JsonProperty("Format")
    private String format;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Index")
    private int logIndex;

    @JsonProperty("Mode")
    private String mode;

    @JsonProperty("Frequency")
    private String frequency;

    // Left out of JSON; setupPoint builds it as deviceName/logIndex/epoch milliseconds of
    // timestamp.
    @JsonIgnore
    @PrimaryKey
    private String id;

    @JsonProperty("LogId")
    private String logId;

    @JsonProperty("LocData")
    private String locData;

    @JsonProperty("F1")
    private float f1;
    // Left out of JSON; set through setPipeDiameter as f1 minus half the pipe diameter.
    @JsonIgnore
    private float coverDepth;
    // coverDepth multiplied by 3.28084, the number of feet in a metre.
    @JsonIgnore
    private float coverDepthImperial;
    @JsonProperty("DIA")
    private double pipeDiameter;

    @JsonProperty("F2")
    private float f2;

    @JsonProperty("F3")
    private String f3;

    @JsonProperty("F4")
    private float f4;

    @JsonProperty("F5")
    private String f5;

    @JsonProperty("F6")
    private String f6;

    @JsonProperty("MF")
    private String mf;

    @JsonProperty("F7")
    private float f7;

    @JsonProperty("F8")
    private float f8;

    // Set by setF8 to 20·log10 of f8 times 1000, with f8 floored at 0.001; for example f8 = 0.5
    // gives 20·log10(500) ≈ 53.98.
    @JsonIgnore
    private float f8dB;

    @JsonProperty("F9")
    private String f9;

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

    @JsonProperty("LA")
    private float latitude;

    @JsonProperty("LG")
    private float longitude;

    @JsonProperty("GF")
    private String gpsFixQuality;

    @JsonProperty("EGF")
    private int externalFixQuality;

    @JsonProperty("GN")
    private String gn;

    @JsonProperty("HD")
    private String hd;

    @JsonProperty("GA")
    private String ga;

    @JsonIgnore
    private String surveyId;

    @JsonIgnore
    private float currentLoss;

    @JsonIgnore
    private float surveyLogDistance;

    @JsonIgnore
    private float surveyLogDistanceImperial;

    @JsonIgnore
    private float currentLossImperial;

    @JsonProperty("SURVEY")
    private String surveyName;

    // UTC time of the record itself, parsed in setupPoint from RY, RM, RD and RT; null if that
    // parse fails.
    @JsonIgnore
    private Date timestamp;

    // Device clock time when setupPoint ran, as distinct from the record's own timestamp.
    @JsonIgnore
    private Date transferstamp;

    @JsonIgnore
    private String rawRecord;

    @JsonIgnore
    private String deviceName;


    @JsonProperty("COMMENT")
    private String userComment;

    @JsonIgnore
    private String externalGPSName;

    @JsonProperty("EHD")
    private float externalDilutionOfPrecision;

    @JsonProperty("EGA")
    private float externalAltitude;

    // Stays 0 unless setupPoint matches an external point or the setter is called.
    @JsonProperty("EGN")
    private int externalSatellitesCount = 0;

    // Boxed so it stays null until setupPoint finds an external GPS point or the setter is called.
    @JsonProperty("ELA")
    private Float externalLatitude;

    @JsonProperty("ELG")
    private Float externalLongitude;

    @JsonIgnore
    private Date externalGpsTimeStamp;

    /**
     * Completes the details of a newly decoded PCM data point: records when it arrived at this device
     * and, if the external GPS service is running, attaches external GPS data to it.
     * @param deviceName the name of the device the record came from
     * @param rawRecord the raw record $PCM.....
     * @param context the context of the caller, used to invoke android system calls.
     */
    public void setupPoint(String deviceName, String rawRecord, Context context){
        this.rawRecord = rawRecord;
        this.deviceName = deviceName;
        setTransferstamp(new Date());

        // The fraction is dropped, e.g. "93015.00" -> "93015"; a time without a '.' is kept whole.
        int index = rt.indexOf(".");
        if (index >= 0) {
            rt = rt.substring(0, index);
        }

        // Left-pads the time to six digits so it lines up with HHmmss, e.g. "93015" -> "093015".
        while (rt.length()<6){
            rt = "0" + rt;
        }
        // Day and month are padded to two digits, e.g. "7" -> "07"; the year is used as given.
        while (rd.length()<2){
            rd = "0" + rd;
        }
        while (rm.length()<2){
            rm = "0" + rm;
        }
        Log.i("CS", "End while");

        String dateTimeString = ry + " " + rm + " " + rd + " " + rt;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HHmmss", Locale.getDefault());
        // The joined RY/RM/RD/RT values are read as UTC, not device local time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date tempDate;
        try{
            tempDate = sdf.parse(dateTimeString);
        }catch(ParseException e){
            Timber.w(e);
            tempDate = null;
        }
        timestamp = tempDate;
        // The id depends on the parsed timestamp, so the date and time fields must be set before
        // setupPoint is called.
        id = deviceName + "/" + logIndex + "/" + timestamp.getTime();

        // isServiceRunning compares this fully qualified class name with each running service.
        String serviceName = "com.garnoren.pcmmanager.service.ExternalGPSIntentService";

        boolean running = isServiceRunning(serviceName, context);

          if (running){

              Realm realm = Realm.getDefaultInstance();
              // The window is five minutes either side of the record time: 1000 ms × 5 × 60 =
              // 300000 ms.
              Date earlier = new Date(tempDate.getTime() - (1000 * 5 * 60));
              Date later = new Date(tempDate.getTime() + (1000 * 5 * 60));
              RealmResults<ExternalGPSDatapoint> allPoints = realm.where(ExternalGPSDatapoint.class)
                      .findAll();
              // A stored point with exactly this timestamp is preferred, but only when there is
              // exactly one. With no exact match, or with several, the fallback below picks the
              // newest point, which is used only if it lies within five minutes of this record.
              RealmResults<ExternalGPSDatapoint> exactMatches = realm.where(ExternalGPSDatapoint.class)
                      .equalTo("timeStamp", tempDate)
                      .findAll();
              ExternalGPSDatapoint datapoint = null;
              if (exactMatches.size()==1){
                  datapoint = exactMatches.first();
              }else {
                  if (allPoints.size() > 0) {
                      // A single stored point is taken as is, without sorting.
                      if (allPoints.size() == 1) {
                          datapoint = allPoints.first();
                      } else {
                          // Fall back to the most recent point.
                          datapoint = allPoints.sort("timeStamp", Sort.ASCENDING).last();
                      }
                  }
                  // Both bounds are inclusive, because before and after are strict, so a point
                  // exactly five minutes away is kept.
                  if (datapoint != null && (datapoint.getTimeStamp().before(earlier)
                          || datapoint.getTimeStamp().after(later))) {
                      datapoint = null;
                  }
              }
              // With no stored point in the window, the external fields are left unchanged.
              if (datapoint!=null) {
                  // Latitude and longitude are narrowed from double to float here, which keeps
                  // about seven significant digits.
                  externalLatitude = Float.valueOf((float)datapoint.getLatitude());
                  externalLongitude = Float.valueOf((float) datapoint.getLongitude());
                  externalAltitude = datapoint.getAltitude();
                  externalDilutionOfPrecision = datapoint.getDilutionOfPrecision();
                  externalFixQuality = datapoint.getFixQuality();
                  externalSatellitesCount = datapoint.getSatellitesCount();
                  externalGpsTimeStamp = datapoint.getTimeStamp();
                  externalGPSName = datapoint.getDeviceName();

              }

              // The copied values are held in this object's own fields, so they stay usable after
              // the Realm instance is closed.
              realm.close();
              Log.i("CS","Finished adding external GPS data to datapoint");
          }
        else {
            Log.i("CS","External GPS service is not running, will not add external GPS data point");

        }

    }
    public float getF2() {
        return f2;
    }
    public float getF7() {
        return f7;
    }

    public void setF7(float F7) {
        // Subtracts a single turn, so 370 becomes 10 while negative values pass through unchanged.
        if (F7 >= 360) {
            F7 = F7 - 360;
        }
        f7 = F7;
    }

    public double getF8() {
        return f8;
    }

    public void setF8(float F8) {
        f8 = F8;
        f8dB = F8;
        // The floor keeps log10 defined: any input below 0.001, including zero and negatives, ends
        // up as 20·log10(1) = 0 dB.
        if(f8dB < 0.001){
            f8dB = 0.001f;
        }
        f8dB = (float) (20 * Math.log10(f8dB * 1000));
    }
    public String getMode() {
        return mode;
    }

    public void setMode(String m){mode = m;}
    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float lat){latitude = lat;}

    public float getLongitude() {
        return longitude;

    }
    public void setLongitude(float lon){longitude = lon;}

    public int getLogIndex() {
        return logIndex;
    }



    public void setLogIndex(int index){logIndex = index;}

    public String getRawRecord() {
        return rawRecord;
    }

    public void setRawRecord(String record) {
        rawRecord = record;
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

    public void setDeviceName(String name) {
        deviceName = name;
    }



    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date stamp) {
        timestamp = stamp;
    }

    public Date getTransferstamp() {
        return transferstamp;
    }

    public void setTransferstamp(Date stamp) {
        transferstamp = stamp;
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        // No custom marker icon is supplied for this item.
        return null;
    }

    @Override
    @JsonIgnore
    public LatLng getPositionBaidu() {
        // A new Baidu LatLng is built from the record's own LA and LG on each call; the external
        // GPS coordinates are not used.
        return new LatLng(latitude, longitude);
    }



    public float getSurveyLogDistance() {
        return surveyLogDistance;
    }



    public void setSurveyLogDistance(float logDistance) {
        surveyLogDistance = logDistance;
    }

    public String getSurveyId() {
        return surveyId;
    }


    public void setSurveyId(String id) {
        surveyId = id;
    }


    public String getGpsFixQuality() {
        return gpsFixQuality;
    }

    public void setGpsFixQuality(String fixQuality) {
        this.gpsFixQuality = fixQuality;
    }



    @JsonIgnore
    public Float getExternalLongitude() {
        return externalLongitude;
    }

    public void setExternalLongitude(float externalLongitude) {
        this.externalLongitude = externalLongitude;
    }



    @JsonIgnore
    public Float getExternalLatitude() {
        return externalLatitude;
    }

    public void setExternalLatitude(float externalLatitude) {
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
        // The log shows getId(), which stays null until setupPoint or setId has run.
        Log.i("CS","Set raw depth (f1) of data point " + getId() + ": "+f1);
    }


    public String getLogId() {
        return logId;
    }

    public String getMf() {
        return mf;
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
        // Uses f1 as it stands at this call, so f1 must be set first; later changes to f1 don't
        // update the cover depth. For example, f1 = 1.5 and diameter 0.4 give 1.5 − 0.2 = 1.3.
        setCoverDepth((float)(f1 - (pipeDiameter/2)));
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

    public float getCurrentLoss(){
        return currentLoss;
    }

    public void setCurrentLoss(float currentLoss){
        this.currentLoss = currentLoss;
    }

    public float getCurrentLossImperial(){
        return currentLossImperial;
    }

    public void setCurrentLossImperial(float currentLoss){
        this.currentLossImperial = currentLoss;
    }



    public float getCoverDepth() {
        return coverDepth;
    }

    public void setCoverDepth(float coverDepth) {
        this.coverDepth = coverDepth;
        // Keeps the imperial value in step with each coverDepth change.
        setCoverDepthImperial(coverDepth);
    }

    public float getCoverDepthImperial() {
        return coverDepthImperial;
    }

    public void setCoverDepthImperial(float coverDepth) {
        // For example, 1.3 × 3.28084 ≈ 4.265.
        this.coverDepthImperial = (float) (coverDepth * 3.28084);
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

    public void setExternalGPSName(String gpsName) {
        this.externalGPSName = gpsName;
    }

    public int getExternalFixQuality(){
        return externalFixQuality;
    }

    public void setExternalFixQuality(int fixQuality){
        this.externalFixQuality = fixQuality;
    }

    // Looks for a service whose class name equals serviceName in
    // ActivityManager.getRunningServices; on recent Android releases that call reports only the
    // calling app's own services.
    private boolean isServiceRunning(String serviceName, Context context) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Log.i("CS","Services"+manager.getRunningServices(Integer.MAX_VALUE));
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceName.equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }


}
