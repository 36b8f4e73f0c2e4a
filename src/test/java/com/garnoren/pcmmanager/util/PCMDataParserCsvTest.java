/*
 * Parses one PCMx record into a PCMDataPoint and adds the survey fields the app sets. It then
 * checks toCSV's exact output: a header line, then one row holding the record's columns followed
 * by the point's own fields.
 */
package com.garnoren.pcmmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnoren.pcmmanager.model.PCMDataPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PCMDataParserCsvTest {

    @Test
    public void csvHasTheRecordColumnsInOrderThenThePointsOwn() throws Exception {
        PCMDataPoint point = new PCMDataParser().parse("PCMx_1234", "PCMx,1,1.0.3,12,PCM,4,L12,1,1.35,125.4,"
                + "0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,93015.00,0,1,51.507351,-0.127758,1,9,0.9,35.2",
                RuntimeEnvironment.getApplication());
        point.setSurveyName("Mains");
        point.setUserComment("by the gate");
        point.setPipeDiameter(0.5);
        point.setCoverDepth(1.6f);
        String[] lines = PCMDataParser.toCSV(Collections.singletonList(point)).split("\n");
        assertEquals(2, lines.length);
        assertEquals("START_SYMBOL,Format,Version,Index,Mode,Frequency,LogId,LocData,F1,F2,F3,F4,F5,F6,MF,F7,F8,F9,"
                + "RD,RM,RY,RT,RU,GM,LA,LG,GF,GN,HD,GA,SURVEY,COMMENT,DIA,ELA,ELG,EGF,EGN,EHD,EGA,CoverDepth,"
                + "CoverDepthImperial", lines[0]);
        // Values are rewritten on the way out. The start symbol becomes the quoted "$PCMx", 0.00
        // becomes 0.0 and 0.2500 becomes 0.25. Month 3 is padded to 03, RT 93015.00 becomes
        // 093015, and latitude 51.507351 comes back as 51.50735.
        assertTrue(lines[1], lines[1].startsWith("\"$PCMx\",1,1.0.3,12,PCM,4,L12,1,1.35,125.4,0.0125,0.0,0,0,0,45.0,"
                + "0.25,0,17,03,2019,093015,0,1,51.50735,-0.127758,1,9,0.9,35.2,Mains,\"by the gate\",0.5,,,0,0,"));
        // A cover depth of 1.6 m gives 1.6 × 3.28084 = 5.249344 ft in the last column.
        assertTrue(lines[1], lines[1].endsWith(",1.6,5.249344"));
    }
}
