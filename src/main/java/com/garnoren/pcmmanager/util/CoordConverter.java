/*
 * Wraps the Baidu map SDK CoordinateConverter to convert a LatLng from a given source coordinate
 * type. Integer codes 0 to 4 stand for GPS, COMMON, BD09LL, BD09MC and NONE. getConvertTypeForInt
 * turns a code into a type, and coordConverter applies it only inside a fixed latitude/longitude
 * box.
 */
package com.garnoren.pcmmanager.util;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import timber.log.Timber;

public class CoordConverter {
    // Converts from GPS, then converts the result again from BD09LL
    public LatLng coordConverterPcm(LatLng latLng) {
        // Each CoordinateConverter holds one source type and one input point, so a new one is
        // built for each step.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(latLng);
        LatLng pcmGPSLatLng = converter.convert();
        Log.w("LATLONG->GPS", pcmGPSLatLng.toString());

        // The first result is fed back in as BD09LL input, so the returned point is the output of
        // two chained conversions.
        CoordinateConverter converter2 = new CoordinateConverter();
        converter2.from(CoordinateConverter.CoordType.BD09LL);
        converter2.coord(pcmGPSLatLng);
        LatLng result = converter2.convert();
        Log.w("LATLONG->GPS->BD09LL", result.toString());
        return result;
    }

    // For standard coordinate conversion
    public LatLng coordConverter(LatLng ll, int convertTypeInt) {
        // The bounds are exclusive. Example: latitude 40, longitude 116 lies inside and is
        // converted; latitude 51.5, longitude -0.1 fails the longitude test and comes back
        // unchanged.
        if (ll.longitude > 73.673139 && ll.longitude < 135 && ll.latitude > 18.260000 && ll.latitude < 53.000000) {

            CoordinateConverter.CoordType convertType = getConvertTypeForInt(convertTypeInt);

            CoordinateConverter converter = new CoordinateConverter();
            converter.from(convertType);
            converter.coord(ll);
            Log.w("LATLONG", "Converted with type:" + converter.toString());
            // Code 4 ("NONE") returns the input unchanged even inside the box;
            // getConvertTypeForInt maps 4 to GPS only for the converter logged above.
            if(convertTypeInt == 4) {
                return ll;
            }
            Timber.w("Using converted lcoation for baidu");
            return converter.convert();
        } else {
            Timber.w("Not converting lcoation for baidu");
            return ll;
        }
    }

    /**
     * Does the same conversion as coordConverter, with no box check and no code-4 shortcut.
     */
    public LatLng coordConverterWithExplicitType(LatLng ll, CoordinateConverter.CoordType convertType) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(convertType);
        converter.coord(ll);
        Log.w("LATLONG", "Converted with type:" + converter.toString());
        return converter.convert();
    }

    public CoordinateConverter.CoordType getConvertTypeForInt(int convertTypeInt) {
        // Any code outside 0-3, including 4 and negative values, yields GPS.
        CoordinateConverter.CoordType convertType = CoordinateConverter.CoordType.GPS; // Default type
        if (convertTypeInt == 0) {
            convertType = CoordinateConverter.CoordType.GPS;
        } else if (convertTypeInt == 1) {
            convertType = CoordinateConverter.CoordType.COMMON;
        } else if (convertTypeInt == 2) {
            convertType = CoordinateConverter.CoordType.BD09LL;
        } else if (convertTypeInt == 3) {
            convertType = CoordinateConverter.CoordType.BD09MC;
        }
        return convertType;
    }

    public String getConvertTypeStringForInt(int convertTypeInt) {
        // Codes outside 0-4 give "UNKNOWN".
        String result = "UNKNOWN";
        if (convertTypeInt == 0) {
            result = "GPS";
        } else if (convertTypeInt == 1) {
            result = "COMMON";
        } else if (convertTypeInt == 2) {
            result = "BD09LL";
        } else if (convertTypeInt == 3) {
            result = "BD09MC";
        } else if (convertTypeInt == 4) {
            result = "NONE";
        }
        return result;
    }

}
