/*
 * Feeds GPGGA sentences to ExternalGPSParser and checks which ExternalGPSDatapoint rows reach
 * Realm. gga builds each sentence with a valid checksum. The datapointId counter in the app's
 * shared preferences picks each row's id and wraps from 300 back to 1, so old rows are
 * overwritten. find rebuilds a fix's stored time from today's UTC date plus the sentence's hhmmss,
 * matching how the parser is expected to timestamp it.
 */
package com.garnoren.pcmmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalGPSParserTest {

    @Before
    public void emptyStore() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
    }

    @Test
    public void gpggaFixesAreStoredUnderIdsCyclingThroughOneTo300() throws Exception {
        ExternalGPSParser.parseExternalGPSString("GPS", gga("093015", "09"));
        assertNotNull(find("093015"));

        SharedPreferences prefs = PCMManagerApp.getApplicationSharedPreferences();
        // Puts the counter at the top of its range, so the next fix is stored at 300 and causes
        // the wrap.
        prefs.edit().putInt("datapointId", 300).commit();
        ExternalGPSParser.parseExternalGPSString("GPS", gga("093017", "08"));
        // After 093017 is stored, the counter already reads 1, the id the next fix will take.
        assertEquals(1, prefs.getInt("datapointId", 0));
        // Id 300 was the last; the next fix takes id 1 again and replaces the first one.
        ExternalGPSParser.parseExternalGPSString("GPS", gga("093018", "08"));
        assertNull(find("093015"));
        assertNotNull(find("093017"));
        assertNotNull(find("093018"));
        // Two rows remain: 093017, and 093018, which overwrote 093015 under the same id.
        assertEquals(2, Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).findAll().size());
    }

    @Test
    public void truncatedSentenceIsSkipped() throws Exception {
        // The sentence stops after three fields, so the parser must store nothing rather than a
        // partial fix.
        ExternalGPSParser.parseExternalGPSString("GPS", "$GPGGA,093015,5130.4411,N");
        assertEquals(0, Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).findAll().size());
    }

    @Test
    public void sentenceWithoutAFixIsSkipped() throws Exception {
        // a receiver that has no fix yet: empty position, "00" satellites
        ExternalGPSParser.parseExternalGPSString("GPS", "$GPGGA,093016,,,,,0,00,,,M,,M,,*63");
        assertEquals(0, Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).findAll().size());
    }

    private static ExternalGPSDatapoint find(String utc) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Today's date in UTC, yyyyMMdd, is joined with the sentence's hhmmss; for example, 093015
        // becomes 09:30:15 UTC today.
        Date time = format.parse(format.format(new Date()).substring(0, 8) + utc);
        return Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).equalTo("timeStamp", time).findFirst();
    }

    private static String gga(String utc, String satellites) {
        // Builds the sentence body; its satellite count is the only part that changes between
        // calls.
        String body = "GPGGA," + utc + ",5130.4411,N,00007.6655,W,1," + satellites + ",0.9,35.2,M,47.0,M,,";
        int sum = 0;
        // XORs every character between $ and *, as the NMEA checksum does, and prints the result
        // as two uppercase hex digits.
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X", body, sum);
    }
}
