/*
 * Holds one fix from an external GPS receiver as a Realm object keyed by datapointId. The
 * eleven-argument constructor takes the separate text fields of a receiver sentence. It turns the
 * degree-minute coordinates into signed decimal degrees through parseLatString and parseLngString.
 * It then builds timeStamp from the receiver's time of day and the device's current UTC date.
 * PCMDataPointBaidu.setupPoint later searches these stored points by timeStamp to attach external
 * position data to a PCM record.
 */
package com.garnoren.pcmmanager.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

public class ExternalGPSDatapoint extends RealmObject {

    /**
     * Realm primary key; both constructors take it from the caller rather than generating it.
     */
    @PrimaryKey
    private int datapointId;
    /**
     * Null when the time string fails to parse; setupPoint in PCMDataPointBaidu queries and sorts
     * on this field.
     */
    private Date timeStamp;
    private double longitude;
    private double latitude;
    private float altitude;
    private int satellitesCount;
    private float dilutionOfPrecision;
    private int fixQuality;
    private String deviceName;

    /**
     * No-argument constructor, which Realm needs to create RealmObject subclasses.
     */
    public ExternalGPSDatapoint() {
    }

    /**
     * The coordinates go through Long.parseLong, so they must be whole-number strings. A decimal
     * point throws NumberFormatException. The last argument is read as HHmmss after today's UTC
     * yyyyMMdd; if it fails to parse, timeStamp is null.
     */
    public ExternalGPSDatapoint(int datapointId, String latitudeString, String longitudeString, String timeString) {
        this.datapointId = datapointId;

        latitude = Long.parseLong(latitudeString);
        longitude = Long.parseLong(longitudeString);
        Date parsedDate = null;
        // The first eight digits come from the date built below and the last six from timeString.
        SimpleDateFormat parsedDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        parsedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar c = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Today's date is taken in UTC so it lines up with the UTC time of day in timeString.
        String today =  date.format(c.getTime());

        try {
            parsedDate = parsedDateFormat.parse(today + timeString);
            this.timeStamp = parsedDate;
        } catch(ParseException e) {
            parsedDate = null;
            this.timeStamp = parsedDate;
        }
    }

    // Converts DDMM.MMMM into decimal degrees
    public double parseLatString(String noseconds){

        // The first two characters are degrees and the rest are minutes, which make the
        // fraction of a degree, e.g. "5130.5000" -> 51 + 30.5/60 = 51.50833.
        String degrees = noseconds.substring(0, 2);
        Timber.w("Degrees: " + degrees);
        double minutes = Double.parseDouble(noseconds.substring(2, noseconds.length()));
        Timber.w("Minutes: " + minutes);
        double fraction = minutes/60;
        Timber.w("Seconds: " + fraction);
        // Throws NumberFormatException if the first two characters are not digits, and substring
        // throws if the string is shorter than two characters.
        return Integer.parseInt(degrees) + fraction;
    }

    // Converts DDDMM.MMMM into decimal degrees
    public double parseLngString(String noseconds){

        // The first three characters are degrees, e.g. "00012.0000" -> 0 + 12/60 = 0.2.
        String degrees = noseconds.substring(0, 3);
        double minutes = Double.parseDouble(noseconds.substring(3, noseconds.length()));
        double fraction = minutes/60;
        // Same rules as parseLatString but with a three-digit degree field, so longitudes up to
        // 180 fit.
        return  Integer.parseInt(degrees) + fraction;
    }

    public ExternalGPSDatapoint(int datapointId, String deviceName, String latitude, String latHemisphere, String longitude, String lngHemisphere, String utcTimeString, String satelliteCount, String hdop, String altitude, String fixQuality) {
        this.datapointId = datapointId;
        // latitude is formatted DDMM.MMMM
        // longitude is formatted DDDMM.MMMM
        // south (S) and west (W) are negative
        this.latitude = "S".equals(latHemisphere) ? -parseLatString(latitude) : parseLatString(latitude);
        // Any value other than exactly "W", including null or lowercase "w", keeps the longitude
        // positive; latitude follows the same rule with "S".
        this.longitude = "W".equals(lngHemisphere) ? -parseLngString(longitude) : parseLngString(longitude);
        Timber.w(" Latitude : " + latitude + " Longitude: " + longitude);
        Timber.w(" this.Latitude : " + this.latitude + " this.Longitude: " + this.longitude);

        // Strips the "EHT" marker so a value like "45.2EHT" parses as 45.2; any other non-numeric
        // text throws NumberFormatException.
        this.altitude = Float.parseFloat(altitude.replace("EHT", ""));
        Date parsedDate;
        // time is formatted HHMMSS, prefixed with today's UTC date
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Drops ".00" so "093015.00" becomes "093015" and fills the HHmmss part; other fractional
        // parts are not removed.
        utcTimeString = utcTimeString.replace(".00","");
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // Formats now with the full pattern and keeps only the first six characters, MMddyy, so
        // the same formatter can parse that prefix plus the six-digit time.
        String today =  dateFormat.format(date).substring(0,6);
        try {
            // For example, today's MMddyy prefix plus "093015" parses as 09:30:15 UTC on the
            // current date.
            parsedDate = dateFormat.parse(today + utcTimeString);
            this.timeStamp = parsedDate;
        } catch(ParseException e) {
            Timber.w(e);
            parsedDate = null;
            this.timeStamp = parsedDate;
        }
        // Satellite count, HDOP and fix quality are parsed without trimming, so empty or padded
        // strings throw NumberFormatException.
        this.satellitesCount = Integer.parseInt(satelliteCount);
        this.dilutionOfPrecision = Float.parseFloat(hdop);
        this.fixQuality = Integer.parseInt(fixQuality);
        this.deviceName = deviceName;
    }


    //region Getters && Setters

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(long altitude) {
        this.altitude = altitude;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public void setSatellitesCount(int satellitesCount) {
        this.satellitesCount = satellitesCount;
    }

    public float getDilutionOfPrecision() {
        return dilutionOfPrecision;
    }

    public void setDilutionOfPrecision(long dilutionOfPrecision) {
        this.dilutionOfPrecision = dilutionOfPrecision;
    }

    public int getFixQuality() {
        return fixQuality;
    }

    public void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    //endregion Getters && Setters

}
