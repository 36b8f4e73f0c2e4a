/*
 * Holds one survey as a Realm-persisted record: an ordered list of PCMDataPoint entries, start and
 * end dates, an active flag, a locator id, a pipe diameter and a display name. The four-argument
 * constructor fills a new log, keyed by a string built from locator id, name and creation time.
 * The other members read or replace single fields, and getLastDataPoint gives the newest point or
 * null.
 */
package com.garnoren.pcmmanager.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class SurveyLog extends RealmObject {

    @PrimaryKey
    private String id;
    private RealmList<PCMDataPoint> surveyDataPoints;
    private Date startDate;
    private Date endDate;
    private boolean isActive = true;
    private String locatorId;
    private double pipeDiameter;
    private String customName = "";

    public SurveyLog(String locatorId, String nickname, double pipeDiameter){
        this.startDate = Calendar.getInstance().getTime();
        this.surveyDataPoints = new RealmList<>();
        this.isActive = true;
        this.pipeDiameter = pipeDiameter;
        this.customName = nickname;
        // The key is plain concatenation: locator "L1" and name "Run" give "L1Run" followed by the
        // current Date's toString text.
        this.id = locatorId + nickname + new Date();
        this.locatorId = locatorId;
    }

    /**
     * Realm needs a public no-argument constructor to build instances. This one sets only the
     * start date and an empty list, leaving the key, locator and end date null.
     */
    public SurveyLog() {
        this.startDate = Calendar.getInstance().getTime();
        this.surveyDataPoints = new RealmList<>();
    }

    public String getLogId() {
        return id;
    }

    public void setLogId(String id) {
        this.id = id;
    }

    public RealmList<PCMDataPoint> getSurveyDataPoints(){
        return surveyDataPoints;
    }

    public void setSurveyDataPoints(RealmList<PCMDataPoint> dataPoints){
        surveyDataPoints = dataPoints;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date start) {
        startDate = start;
    }

    /**
     * Returns null rather than calling last() on an empty list.
     */
    public PCMDataPoint getLastDataPoint(){
        if(surveyDataPoints.size() < 1)
            return null;
        return surveyDataPoints.last();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getLocatorId() {
        return locatorId;
    }

    public void setLocatorId(String locatorId) {
        this.locatorId = locatorId;
    }

    public double getPipeDiameter() {
        return pipeDiameter;
    }

    public void setPipeDiameter(double pipeDiameter) {
        this.pipeDiameter = pipeDiameter;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
