package app.server;

import java.util.Locale;

/**
 * Converts WGS84 latitude/longitude to UTM and MGRS text and MGRS back to latitude/longitude,
 * with the transverse Mercator projection in Krüger's series (3rd order in n, accurate to the
 * millimetre inside a zone). Zones follow the Norway and Svalbard exceptions; outside the UTM
 * latitudes (-80 to 84) the band letter stays C or X. Invalid input throws
 * IllegalArgumentException.
 */
public final class CoordinateConverter {

    private static final double A_AXIS = 6378137.0;
    private static final double FLAT = 1 / 298.257223563;
    private static final double K0 = 0.9996;
    /**
     * n, the third flattening; every series coefficient below is a polynomial in it, cut after n
     * cubed.
     */
    private static final double N = FLAT / (2 - FLAT);
    /**
     * First eccentricity written through n, since e = 2√n / (1 + n) for an ellipsoid of
     * revolution.
     */
    private static final double E = 2 * Math.sqrt(N) / (1 + N);
    /** Rectifying radius times the scale factor. */
    private static final double KA = K0 * A_AXIS / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
    /**
     * Krüger coefficients taking the conformal latitude and longitude offset to the projected
     * coordinates.
     */
    private static final double[] ALPHA = { N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16,
            13 * N * N / 48 - 3 * N * N * N / 5, 61 * N * N * N / 240 };
    /**
     * Inverse Krüger coefficients, used by unproject to undo the ALPHA series.
     */
    private static final double[] BETA = { N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96,
            N * N / 48 + N * N * N / 15, 17 * N * N * N / 480 };
    /**
     * Coefficients taking the conformal latitude back to the geodetic latitude.
     */
    private static final double[] DELTA = { 2 * N - 2 * N * N / 3 - 2 * N * N * N,
            7 * N * N / 3 - 8 * N * N * N / 5, 56 * N * N * N / 15 };

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    /**
     * Three sets of 8 column letters, chosen by (zone - 1) % 3, so neighbouring zones never share
     * a letter.
     */
    private static final String COLUMNS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    /**
     * Twenty row letters, one per 100 km, repeating every 2000 km of northing.
     */
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

    private CoordinateConverter() {
    }

    /** Checks a latitude/longitude pair; returns its UTM text. */
    public static String convertLatLon(float lat, float lon) {
        return toUtm(lat, lon);
    }

    /** UTM text, e.g. "31 U 448251 5411932" (zone, band, easting, northing in metres). */
    public static String toUtm(double lat, double lon) {
        double[] utm = project(lat, lon);
        return String.format(Locale.US, "%d %c %d %d", (int) utm[0], band(lat),
                (long) Math.floor(utm[1]), (long) Math.floor(utm[2]));
    }

    /** MGRS text to the metre, e.g. "31UDQ4825111932". */
    public static String toMgrs(double lat, double lon) {
        double[] utm = project(lat, lon);
        int zone = (int) utm[0];
        long east = (long) Math.floor(utm[1]);
        long north = (long) Math.floor(utm[2]);
        // Example: zone 31 picks the set from A, and easting 448251 is in the 4th 100 km column,
        // so the letter is D.
        char column = COLUMNS.charAt((zone - 1) % 3 * 8 + (int) (east / 100000) - 1);
        // Even zones start the rows five letters later. Example: northing 5411932 in zone 31 gives
        // 54 % 20 = 14, so the letter is Q.
        char row = ROWS.charAt((int) ((north / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
        return String.format(Locale.US, "%02d%c%c%c%05d%05d", zone, band(lat), column, row,
                east % 100000, north % 100000);
    }

    /**
     * Latitude and longitude {lat, lon} of the south-west corner of an MGRS square given as zone,
     * band, two square letters and an even number of digits, without spaces.
     */
    public static double[] mgrsToLatLon(String mgrs) {
        // Zone, band, square letters, then 0 to 10 digits in pairs; lower case fails here.
        if (!mgrs.matches("\\d{1,2}[A-Z]{3}(\\d\\d){0,5}")) {
            throw new IllegalArgumentException("Invalid MGRS reference: " + mgrs);
        }
        // A digit in second place means a two-digit zone.
        int b = Character.isDigit(mgrs.charAt(1)) ? 2 : 1;
        int zone = Integer.parseInt(mgrs.substring(0, b));
        int band = BANDS.indexOf(mgrs.charAt(b));
        String digits = mgrs.substring(b + 3);
        // Must land on 0..7, that is, a letter from this zone's own set.
        int columnIndex = COLUMNS.indexOf(mgrs.charAt(b + 1)) - (zone - 1) % 3 * 8;
        int rowIndex = ROWS.indexOf(mgrs.charAt(b + 2));
        if (zone < 1 || zone > 60 || band < 0 || columnIndex < 0 || columnIndex > 7 || rowIndex < 0) {
            throw new IllegalArgumentException("Invalid MGRS reference: " + mgrs);
        }
        int half = digits.length() / 2;
        // Example: 4 digits give half = 2 and scale 1000, so "4811" means 48 km east and 11 km
        // north in the square.
        double scale = Math.pow(10, 5 - half);
        double east = (columnIndex + 1) * 100000.0 + (half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * scale);
        // Undoes the even-zone shift; the +20 keeps the value positive before %. Example: zone 32,
        // row A gives 15 × 100 km.
        double north = (rowIndex - (zone % 2 == 0 ? 5 : 0) + 20) % 20 * 100000.0
                + (half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * scale);
        // The row letter gives the northing modulo 2000 km: take the first value at or above the
        // bottom of the band (measured on the central meridian, where it is lowest).
        double bottom = band * 8 - 80;
        // Bands C to M lie south of the equator and use the 10,000 km false northing.
        boolean south = bottom < 0;
        double bandNorth = Math.floor(northing(bottom) / 100000) * 100000;
        while (north < bandNorth) {
            north += 2000000;
        }
        double[] latLon = unproject(zone, south, east, north);
        double top = band == 19 ? 84 : bottom + 8;
        // A degree of slack lets squares that straddle a band edge through.
        if (latLon[0] < bottom - 1 || latLon[0] > top + 1) {
            throw new IllegalArgumentException("MGRS square outside its band: " + mgrs);
        }
        return latLon;
    }

    /** Northing on a central meridian (zone 1's, free of zone exceptions) at the given latitude. */
    private static double northing(double lat) {
        // -177 is zone 1's central meridian; no zone exception applies at negative longitudes.
        return project(lat, -177)[2];
    }

    private static char band(double lat) {
        // The clamp stretches X over 72..84 and gives C below -80 and X above 84.
        return BANDS.charAt(Math.max(0, Math.min(19, (int) Math.floor((lat + 80) / 8))));
    }

    /** {zone, easting, northing} of a point; throws for a latitude/longitude out of range. */
    private static double[] project(double lat, double lon) {
        // Written negated, so NaN is rejected too; longitude 180 must come in as -180.
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon < 180)) {
            throw new IllegalArgumentException("Invalid latitude/longitude: " + lat + "," + lon);
        }
        // Example: longitude 2.35 gives floor(182.35 / 6) + 1 = zone 31.
        int zone = (int) Math.floor((lon + 180) / 6) + 1;
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
            zone = 32;
        } else if (lat >= 72 && lon >= 0 && lon < 42) {
            // Svalbard has only the odd zones 31 to 37, each widened over the even zone next to
            // it.
            zone = lon < 9 ? 31 : lon < 21 ? 33 : lon < 33 ? 35 : 37;
        }
        double phi = Math.toRadians(lat);
        // Zone z has its central meridian at 6z - 183 degrees, e.g. 3 for zone 31.
        double dLambda = Math.toRadians(lon - (zone * 6 - 183));
        double sin = Math.sin(phi);
        double t = Math.sinh(atanh(sin) - E * atanh(E * sin));
        double xi = Math.atan2(t, Math.cos(dLambda));
        double eta = atanh(Math.sin(dLambda) / Math.sqrt(1 + t * t));
        double x = eta;
        double y = xi;
        for (int j = 1; j <= 3; j++) {
            x += ALPHA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            y += ALPHA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        // 500 km false easting; southern points get a 10,000 km false northing.
        return new double[] { zone, 500000 + KA * x, (lat < 0 ? 10000000 : 0) + KA * y };
    }

    private static double[] unproject(int zone, boolean south, double east, double north) {
        double xi = (north - (south ? 10000000 : 0)) / KA;
        double eta = (east - 500000) / KA;
        double xiP = xi;
        double etaP = eta;
        for (int j = 1; j <= 3; j++) {
            xiP -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaP -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double chi = Math.asin(Math.sin(xiP) / Math.cosh(etaP));
        double phi = chi;
        for (int j = 1; j <= 3; j++) {
            phi += DELTA[j - 1] * Math.sin(2 * j * chi);
        }
        double lon = zone * 6 - 183 + Math.toDegrees(Math.atan2(Math.sinh(etaP), Math.cos(xiP)));
        return new double[] { Math.toDegrees(phi), lon };
    }

    private static double atanh(double x) {
        // Not in java.lang.Math; gives infinity at x = 1, which at a pole still works out through
        // atan2.
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
