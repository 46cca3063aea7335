package app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoordinateConverterTest {

    @Test
    public void knownPointsToUtmAndMgrs() {
        // Eiffel Tower; Sydney Opera House (southern hemisphere, even zone); Norway's zone 32 exception
        assertEquals("31 U 448251 5411932", CoordinateConverter.toUtm(48.8582, 2.2945));
        // MGRS keeps the last five digits of each UTM value: easting 448251 gives 48251 and
        // northing 5411932 gives 11932, after the square letters DQ.
        assertEquals("31UDQ4825111932", CoordinateConverter.toMgrs(48.8582, 2.2945));
        assertEquals("56 H 334900 6252290", CoordinateConverter.toUtm(-33.85678, 151.2153));
        assertEquals("56HLH3490052290", CoordinateConverter.toMgrs(-33.85678, 151.2153));
        // Float arguments carry float rounding into the expected metres.
        assertEquals("32 V 276979 6658157", CoordinateConverter.toUtm(60f, 5f));
        // beyond the UTM latitudes the band letter stays X (screens do not catch)
        assertEquals("31X", CoordinateConverter.toMgrs(85, 0).substring(0, 3));
    }

    @Test
    public void mgrsBackToThePoint() {
        // 3e-5 degrees is about 3 m of latitude, which covers the 1 m rounding of a ten-digit
        // reference.
        assertArrayEquals(new double[] { 48.8582, 2.2945 }, CoordinateConverter.mgrsToLatLon("31UDQ4825111932"), 3e-5);
        assertArrayEquals(new double[] { -33.85678, 151.2153 }, CoordinateConverter.mgrsToLatLon("56HLH3490052290"), 3e-5);
    }

    @Test
    public void invalidInputThrows() {
        // Each string breaks one rule: nine digits, band I, zone 61, a square or band letter that
        // does not fit the rest, a non-digit, and the empty string.
        for (String mgrs : new String[] { "31UDQ482511193", "31IDQ4825111932", "61UDQ4825111932",
                "31UZQ4825111932", "31NDQ4825111932", "31UDQ48251119X2", "" }) {
            try {
                CoordinateConverter.mgrsToLatLon(mgrs);
                fail(mgrs);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Out-of-range latitudes and longitudes are rejected, as is longitude 180 itself and NaN.
        float[][] bad = { { 91, 0 }, { -90.5f, 0 }, { 0, 180 }, { 0, -181 }, { Float.NaN, 0 } };
        for (float[] p : bad) {
            try {
                CoordinateConverter.convertLatLon(p[0], p[1]);
                fail(p[0] + "," + p[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
