package com.garnoren.pcmmanager.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.Realm;
import io.realm.RealmList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandSMTest {

    @Before
    public void emptyStore() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
    }

    @Test
    public void recordsOfTheDeviceGoIntoItsActiveSurvey() {
        Application app = RuntimeEnvironment.getApplication();
        SurveyLog survey = new SurveyLog("PCMx_1234", "Main St", 0.3);
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(survey));

        CommandSM sm = new CommandSM(app);
        sm.setPcmSerial("PCMx_1234");
        ProgressNotifier notifier = ProgressNotifier.create(app);
        sm.handleResponse(line("PCMx,1,1.0.3,12,PCM,4,L12,1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,"
                + "93015.00,0,1,51.507351,-0.127758,1,9,0.9,35.2"), notifier, 1);
        sm.handleResponse(line("PCMx,1,1.0.3,13,LOC,33,L13,0,-1,98.7,0.0000,0.00,0,0,1,370.0,0.0800,0,17,3,2019,"
                + "93120.50,0,0,0.0,0.0,0,0,99.9,0.0"), notifier, 2);

        SurveyLog found = Realm.getDefaultInstance().where(SurveyLog.class).equalTo("id", survey.getLogId()).findFirst();
        RealmList<PCMDataPoint> points = found.getSurveyDataPoints();
        assertEquals(2, points.size());
        assertEquals(survey.getLogId(), points.first().getSurveyId());
        assertEquals("Main St", points.last().getSurveyName());
        assertEquals(2, Realm.getDefaultInstance().where(PCMDataPoint.class).equalTo("surveyId", survey.getLogId()).findAll().size());
    }

    private static String line(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X", body, sum);
    }
}
