/*
 * parseResponse must return the body between $ and * only when the two hex digits after * equal
 * the body's checksum. It must return null for a wrong checksum, and also for a correct one
 * followed by a trailing space.
 */
package com.garnoren.pcmmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordParserTest {
    private static final String BODY = "PCMx,1,1.0.3,12,PCM,4,L12,1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,"
            + "93015.00,0,1,51.507351,-0.127758,1,9,0.9,35.2";

    @Test
    public void checksumDecidesWhetherARecordIsRead() {
        assertEquals(BODY, RecordParser.parseResponse("$" + BODY + "*22"));
        assertNull(RecordParser.parseResponse("$" + BODY + "*23"));
        assertNull(RecordParser.parseResponse("$" + BODY + "*22 "));
    }
}
