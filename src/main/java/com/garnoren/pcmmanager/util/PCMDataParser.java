package com.garnoren.pcmmanager.util;

import android.content.Context;
import android.location.Location;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;

import java.util.List;

import timber.log.Timber;

/**
 * Turns checksum-stripped $PCMx records into data points, works out the distances and losses
 * along a survey, and writes points as CSV.
 */
public class PCMDataParser {
    /**
     * CSV columns after the record's own fields (@JsonPropertyOrder): the other @JsonProperty
     * fields of PCMDataPoint.
     */
    private static final String[] EXTRA_CSV_COLUMNS = {"SURVEY", "COMMENT", "DIA", "ELA", "ELG", "EGF",
            "EGN", "EHD", "EGA", "CoverDepth", "CoverDepthImperial"};

    // The last successfully parsed point.
    public static PCMDataPoint previousPoint;

    private static final CsvMapper READER = new CsvMapper();

    // Writes an empty cell for a null rather than skipping the column (see toCSV).
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private interface WriteEveryColumn {
    }

    /**
     * Binds a record ("PCMx,Format,...") to a point by the header of its format, then finishes
     * the point. Returns null for a record that cannot be read.
     */
    public PCMDataPoint parse(String serial, String record, Context context) {
        String[] tokens = RecordParser.splitResponse(record);
        String header;
        if (tokens.length > 1 && tokens[1].equals("1")) {
            header = PCMDataPoint.KEY_STRING_FORMAT_1;
        } else if (tokens.length > 1 && tokens[1].equals("2")) {
            header = PCMDataPoint.KEY_STRING_FORMAT_2;
        } else {
            Timber.w("Unknown record format: %s", record);
            return null;
        }
        String[] columns = header.split(",");
        if (tokens.length != columns.length) {
            Timber.w("Record has %d fields, format %s needs %d", tokens.length, tokens[1], columns.length);
            return null;
        }
        CsvSchema.Builder schema = CsvSchema.builder();
        for (String column : columns) {
            schema.addColumn(column);
        }
        try {
            PCMDataPoint point = READER.readerFor(PCMDataPoint.class).with(schema.build()).readValue(record);
            point.setupPoint(serial, record, context);
            return point;
        } catch (Exception e) {
            Timber.w(e, "Could not read record: %s", record);
            return null;
        }
    }

    /**
     * Recomputes, in the survey's point order, each point's distance along the survey (metres and
     * feet) and its current losses per metre and per foot. Points without a fix add no distance.
     * Writes to Realm objects, so it runs inside a transaction.
     */
    public static void doSurveyDistanceCalculation(SurveyLog log) {
        if (log == null) {
            return;
        }
        float distance = 0;
        Location previousLocation = null;
        PCMDataPoint previous = null;
        for (PCMDataPoint point : log.getSurveyDataPoints()) {
            Location location = null;
            if (point.getExternalFixQuality() > 0) {
                location = new Location("external");
                location.setLatitude(point.getExternalLatitude());
                location.setLongitude(point.getExternalLongitude());
            } else if (point.getGpsFixQuality() != null && !point.getGpsFixQuality().equals("0")) {
                location = new Location("internal");
                location.setLatitude(point.getLatitude());
                location.setLongitude(point.getLongitude());
            }
            float currentLoss = 0;
            float locateCurrentLoss = 0;
            if (location != null) {
                if (previousLocation != null) {
                    float segment = getMetreDistanceBetweenLocations(previousLocation, location);
                    distance += segment;
                    if (segment > 0) {
                        currentLoss = (previous.getF8dB() - point.getF8dB()) / segment;
                        locateCurrentLoss = (previous.getF3dB() - point.getF3dB()) / segment;
                    }
                }
                previousLocation = location;
                previous = point;
            }
            point.setSurveyLogDistance(distance);
            point.setSurveyLogDistanceImperial((float) (distance * 3.28084));
            point.setCurrentLoss(currentLoss);
            point.setCurrentLossImperial((float) (currentLoss * 0.3048));
            point.setLocateCurrentLoss(locateCurrentLoss);
            point.setLocateCurrentLossImperial((float) (locateCurrentLoss * 0.3048));
        }
    }

    public static float getMetreDistanceBetweenLocations(Location a, Location b) {
        return a.distanceTo(b);
    }

    /**
     * One header line and one row per point, in the instrument's field order followed by the
     * point's other columns.
     */
    public static String toCSV(List<PCMDataPoint> points) throws JsonProcessingException {
        CsvMapper mapper = new CsvMapper();
        // Columns come from the fields alone; getters such as getPositionBaidu are not columns.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
        // Properties go in the columns' order, none skipped: the writer buffers a column that comes
        // out of order, and writes a buffered float widened to double (1.6 as 1.600000023841858).
        mapper.disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);
        mapper.addMixIn(PCMDataPoint.class, WriteEveryColumn.class);
        CsvSchema.Builder schema = CsvSchema.builder();
        for (String column : PCMDataPoint.class.getAnnotation(JsonPropertyOrder.class).value()) {
            schema.addColumn(column);
        }
        for (String column : EXTRA_CSV_COLUMNS) {
            schema.addColumn(column);
        }
        return mapper.writer(schema.build().withHeader()).writeValueAsString(points);
    }
}
