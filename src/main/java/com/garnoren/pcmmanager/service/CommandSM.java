/*
 * Turns each response line from a connected locator into a stored data point and runs a small
 * command state machine around it. handleResponse first screens the line with RecordParser, then
 * parses it with PCMDataParser inside a Realm transaction. The point is attached to the active
 * survey for the current serial if there is one, or stored on its own otherwise. After storing,
 * the method picks the next command string from the state and from whether the parse worked.
 * setPcmSerial should be called before lines arrive, because the serial drives both parsing and
 * the survey lookup.
 */
package com.garnoren.pcmmanager.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.garnoren.pcmmanager.util.RecordParser;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommandSM {

    private Context mContext;
    private List<String> mLogRecordsIn = new ArrayList<String>();
    private List<String> mFilteredLogRecordsOut = new ArrayList<String>();
    /**
     * Stays "(unknown)" until setPcmSerial is called, and is used as the survey's locatorId when
     * looking up the active survey.
     */
    private String mPCMSerial = "(unknown)";
    /**
     * Holds at most one pending message, which getNotification hands out and then clears.
     */
    private String mMessageNotification = null;
    /**
     * Log ids of the surveys that got a data point since the last reset; callers get it only
     * through the read-only view.
     */
    private Set<String> mAffectedSurveys;
    private static final String TAG = "CommandSM";
    private static final boolean D = false;
    private static final int MAX_RETRIES = 3;
    /**
     * Failed downloads left to retry; reset and enable both set it back to MAX_RETRIES.
     */
    private int mCommandRetries = MAX_RETRIES;
    private SMState mState = SMState.IDLE;
    /**
     * Package-visible so the anonymous transaction can set it; handleResponse reads it after the
     * transaction to decide whether to retry.
     */
    boolean isValid = false;

    public CommandSM(Context context) {
        mContext = context;
        mAffectedSurveys = new HashSet<>();
        reset();
    }

    public Set<String> getAffectedSurveys() {
        return Collections.unmodifiableSet(mAffectedSurveys);
    }

    /**
     * Also clears the affected-survey set, so survey ids gathered before a reset are dropped.
     */
    public void reset() {
        disable();
        mLogRecordsIn.clear();
        mFilteredLogRecordsOut.clear();
        mCommandRetries = MAX_RETRIES;
        mAffectedSurveys.clear();
    }

    public void enable() {
        mCommandRetries = MAX_RETRIES;
        setState(SMState.IDLE);
    }

    public void disable() {
        setState(SMState.IDLE);
    }

    /**
     * Returns the next command to send, or null when none is needed; processed is passed through
     * to the notifier after each stored point.
     */
    public String handleResponse(String line, final ProgressNotifier notifier, final int processed) {
        Log.i("CS", "Response line: "+line);
        String nextCommand = null;
        Realm realm;

        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception ex){
            PCMManagerApp.getInstance().initRealm(null);
            realm = Realm.getDefaultInstance();
        }

        String responseLine = RecordParser.parseResponse(line);
        final PCMDataParser dataParser = new PCMDataParser();
        // A line that RecordParser rejects is not stored, leaves the state unchanged and makes the
        // method return null.
        if (responseLine != null) {
            Log.i("CS", "Is valid");
            realm.executeTransaction(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            PCMDataPoint dataPoint = dataParser.parse(mPCMSerial, responseLine, mContext);
                            if (dataPoint != null) {
                                notifier.notifyConnected();
                                isValid = true;
                                // Only active surveys for this serial match; if there are several,
                                // the first result is used.
                                RealmResults<SurveyLog> potentialSurveyLogs = realm.where(SurveyLog.class).equalTo("isActive", true).equalTo("locatorId", mPCMSerial).findAll();
                                SurveyLog activeSurvey = null;
                                if (potentialSurveyLogs.size() != 0) {
                                    activeSurvey = potentialSurveyLogs.first();
                                    String surveyID = dataPoint.getDeviceName() + "-" + dataPoint.getTimestamp().getTime();
                                    String uniqueID = surveyID;
                                    boolean containsID = true;
                                    int number = 0;
                                    while (containsID) {
                                        if (number != 0) {
                                            uniqueID = surveyID + "-" + number;
                                        }
                                        containsID = realm.where(SurveyLog.class).equalTo("id", uniqueID).findAll().size() != 0;
                                        number++;
                                    }
                                }
                                // An attached point takes the survey's id, pipe diameter and name,
                                // and the survey is copied back so the added point is saved with
                                // it.
                                if (activeSurvey != null) {
                                    dataPoint.setSurveyId(activeSurvey.getLogId());
                                    dataPoint.setPipeDiameter(activeSurvey.getPipeDiameter());
                                    dataPoint.setSurveyName(activeSurvey.getCustomName());
                                    activeSurvey.getSurveyDataPoints().add(dataPoint);
                                    realm.copyToRealmOrUpdate(activeSurvey);
                                    mAffectedSurveys.add(activeSurvey.getLogId());
                                }else{
                                    // A point with no survey gets -1 for both distances.
                                    dataPoint.setSurveyLogDistance(-1);
                                    dataPoint.setSurveyLogDistanceImperial(-1);
                                    realm.copyToRealmOrUpdate(dataPoint);
                                }
                                // This is a static field, so it keeps the last stored point after
                                // this parser instance is gone.
                                PCMDataParser.previousPoint = dataPoint;
                                notifier.notifyProcessed(processed);
                            } else {
                                Log.i("CommandSM", "Parse Failed: " + responseLine);
                                isValid = false;
                                // A failed parse sends a "VersionWarning" broadcast and marks the
                                // response invalid.
                                Intent intent = new Intent("VersionWarning");
                                mContext.sendBroadcast(intent);
                            }
                            if(dataPoint != null){
                                realm.copyToRealmOrUpdate(dataPoint);
                            }
                        }
                    });
            if (!realm.isClosed()) {
                realm.close();
            }
            Log.i("CS", "Come to finalise receipt of data point");
            // The checks run in this order: RDDCR ends the exchange, then INCOMPATIBLE closes it
            // with RDDCC, then an invalid response is retried while the state is not IDLE.
            if (responseLine.equals("RDDCR")) {
                setState(SMState.IDLE);
                return null;
            }else if(SMState.INCOMPATIBLE == mState) {
                Intent intent = new Intent("ErrorFlag");
                mContext.sendBroadcast(intent);
                setState(SMState.IDLE);
                nextCommand = "RDDCC";
            } else if (!isValid && mState != SMState.IDLE){
                // With 3 retries left, a failure resets and leaves 2, then sends RDRSC; once the
                // count reaches 0, the next failure gives up and sends RDDCC with "Unable to
                // download".
                if (mCommandRetries > 0) {
                    // reset() refills the retries, so the count left is carried over it
                    int retries = mCommandRetries;
                    reset();
                    mCommandRetries = retries - 1;
                    setState(SMState.WAITING_FOR_RESET_RESPONSE);
                    mMessageNotification = "Download failure - reattempting";
                    nextCommand = "RDRSC";
                } else {
                    reset();
                    setState(SMState.IDLE);
                    mMessageNotification = "Unable to download";
                    nextCommand = "RDDCC";
                }
            }
        } else {
            Log.i("CS", "Log line not valid");
            realm.close();
        }
        Log.i("CS", "End handle: next command" + nextCommand);
        return nextCommand;
    }

    public void setPcmSerial(String serial) {
        mPCMSerial = serial;
    }

    public SMState getState() {
        return mState;
    }

    public void setState(SMState state) {
        mState = state;
    }

    public String getNotification() {
        String msg = mMessageNotification;
        if (msg != null) { //clear out notification so it only shows once
            mMessageNotification = null;
            return msg;
        } else {
            return null;
        }
    }

    /**
     * ClassicHandlerService sets CONNECTED when its reading thread starts, and it keeps reading
     * only while the state stays CONNECTED; it also sets the WAITING states that match the command
     * it sends.
     */
    public enum SMState {
        IDLE, //do nothing, machine resets to this
        CONNECTED, //set when the connected thread starts reading
        WAITING_FOR_RESET_RESPONSE,
        WAITING_FOR_FIELD_GROUP_SET_ACK,
        WAITING_FOR_FIELD_LIST,

        WAITING_FOR_DIRECTORY_LIST,
        WAITING_FOR_LOG_POINTER_SET_ACK,
        WAITING_FOR_LOG_RECORDS,
        WAITING_FOR_ATTRIBUTE_READ,
        WAITING_FOR_ATTRIBUTE_MULTIREAD,
        PAUSED_WAITING_FOR_RESTART,
        INCOMPATIBLE,
        DISCONNECTED
    }
}
