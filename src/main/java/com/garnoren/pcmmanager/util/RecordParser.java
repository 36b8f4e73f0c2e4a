package com.garnoren.pcmmanager.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class RecordParser {
    @SuppressWarnings("unused")
    private static final String TAG = "RecordParser";
    private static final boolean D = false;
    /**
     * Field order of a $PCMx record; a key's position here is its token index. For example, RD is
     * 18, RM 19, RY 20 and RT 21.
     */
    private static final List<String> FORMAT_KEYS = Collections.unmodifiableList(Arrays.asList(
            "$PCMx,Format,Version,Index,Mode,Frequency,LogId,LocData,F1,F2,F3,F4,F5,F6,MF,F7,F8,F9,RD,RM,RY,RT,RU,GM,LA,LG,GF,GN,HD,GA".split(",")));

    @Nullable
    public static String parseResponse(String response) {
        final String PCMx_RESPONSE_CHECKSUM_SEPARATOR = "*";
        // Expects "$<record>*hh". The separator must not be the first character, and substring(1)
        // drops the leading character. With no separator, null is returned.
        int endRecord = response.indexOf(PCMx_RESPONSE_CHECKSUM_SEPARATOR);
        String record = null;
        int chk = 0;
        // If a checksum did come through...
        if (endRecord > 0) {
            // ...then pull out the record before the checksum
            record = response.substring(1, endRecord);
            // Calculate the checksum ourselves
            char[] recordcopy = record.toCharArray();
            for (char aRecordcopy : recordcopy) {
                // XOR of every character between the first character and '*'. For "AB", 0x41 ^
                // 0x42 = 0x03, giving "*03".
                chk ^= aRecordcopy;
            } // Compare our calculated checksum to the received checksum
            String checksum = String.format(Locale.US, PCMx_RESPONSE_CHECKSUM_SEPARATOR + "%02x", (byte) chk);
            // Everything after the record must equal "*hh", ignoring case. Any trailing characters
            // make the check fail.
            String recordcheck = response.substring(endRecord);
            // If the checksums match
            if (checksum.equalsIgnoreCase(recordcheck)) {
                // Output the record straight up as the result
                return record;
            }
        }
        return null;
    }

    public static String[] splitResponse(String response)
    {
        // Split the record into fields
        return response.split(",", -1);
    }

    /**
     * Builds yyyyMMdd followed by the RT time. Returns "" when a field is missing or not numeric.
     */
    public static String formDateFromRecord(List<String> tokens) {
        String toDateString = "";
        int year, month, day;
        String time; // Date
        try {
            // Get the year
            year = Integer.parseInt(tokens.get(FORMAT_KEYS.indexOf("RY")));

            // Get the month
            month = Integer.parseInt(tokens.get(FORMAT_KEYS.indexOf("RM")));

            // Get the day
            day = Integer.parseInt(tokens.get(FORMAT_KEYS.indexOf("RD")));

            // Now get the time
            time = tokens.get(FORMAT_KEYS.indexOf("RT"));
            // RT is HHmmss with the leading zero dropped for early hours; "93015" becomes
            // "093015".
            if (time.length() == 5) {
                time = "0" + time;
            }

            // Assemble the date string as a String
            toDateString = String.format(Locale.US, "%04d%02d%02d%s", year, month, day, time);
        } catch (IndexOutOfBoundsException e) {
            Timber.w(e);
        } catch (NumberFormatException e) {
            Timber.w(e);
        }
        return toDateString; // Return the date string
    }

    @NonNull
    public static String prettyPrintDate(String string, DateFormat timeFormat, DateFormat dateFormat) {
        String dateString = "(unknown)";
        // Reads the layout produced by formDateFromRecord; unparseable input yields "(unknown)".
        final SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            date = inFormat.parse(string);
        } catch (ParseException e) {
            // Nothing to do
        }
        if (date != null) {
            dateString = dateFormat.format(date);
            dateString += " " + timeFormat.format(date);
        }
        return dateString;
    }

}
