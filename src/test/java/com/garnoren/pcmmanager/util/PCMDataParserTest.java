/*
 * Checks doSurveyDistanceCalculation on a four-point survey. Distance accumulates only across
 * points with a usable position, taken from the point's own GPS fix or else from its external fix.
 * Each point's current loss is the dB drop in F8 since the previous counted point, divided by the
 * metres between them.
 */
package com.garnoren.pcmmanager.util;

import static org.junit.Assert.assertEquals;

import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PCMDataParserTest {

    @Test
    public void surveyDistancesAddUpOverPointsWithAFixOnly() {
        PCMDataPoint first = point("1", 51.5f, 0.25f);
        PCMDataPoint noFix = point("0", 0f, 0.2f);
        PCMDataPoint external = point("0", 0f, 0.125f);
        external.setExternalFixQuality(1);
        external.setExternalLatitude(51.501);
        external.setExternalLongitude(-0.12);
        PCMDataPoint last = point("1", 51.502f, 0.125f);
        SurveyLog log = new SurveyLog("PCMx_1234", "Main street", 0);
        log.getSurveyDataPoints().add(first);
        log.getSurveyDataPoints().add(noFix);
        log.getSurveyDataPoints().add(external);
        log.getSurveyDataPoints().add(last);

        PCMDataParser.doSurveyDistanceCalculation(log);

        assertEquals(0f, first.getSurveyLogDistance(), 0f);
        // Fix quality "0" and no external fix, so this point adds no distance and stays at 0.
        assertEquals(0f, noFix.getSurveyLogDistance(), 0f);
        // The position comes from the external fix at 51.501, 0.001 degrees north of the first
        // point, which is about 111.2 m.
        assertEquals(111.2f, external.getSurveyLogDistance(), 0.5f);
        // The last point lies another 0.001 degrees north, adding about 111.2 m.
        assertEquals(222.4f, last.getSurveyLogDistance(), 1f);
        assertEquals(last.getSurveyLogDistance() * 3.28084f, last.getSurveyLogDistanceImperial(), 0.01f);
        // 0.25 to 0.125 is 6.02 dB lost over the first 111.2 m
        assertEquals(6.02f / 111.2f, external.getCurrentLoss(), 0.0005f);
        // F8 is unchanged since the external point, so no loss.
        assertEquals(0f, last.getCurrentLoss(), 0f);
    }

    /**
     * Longitude is fixed at -0.12 for every point, so distances depend on latitude alone.
     */
    private static PCMDataPoint point(String fix, float latitude, float f8) {
        PCMDataPoint point = new PCMDataPoint();
        point.setGpsFixQuality(fix);
        point.setLatitude(latitude);
        point.setLongitude(-0.12f);
        point.setF8(f8);
        return point;
    }
}
