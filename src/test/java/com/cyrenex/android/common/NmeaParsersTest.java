/*
 * Checks the NMEA parsers against fixed sentences. The NAV sentence is read field by field,
 * including the feet-to-metres altitude conversion and an empty DGPS age. A bad altitude unit and
 * a wrong sentence type must both throw. A GGA sentence is parsed, given a new position, rebuilt
 * with toString and parsed again, and malformed input must be refused. Two helpers build sentences
 * with a correct XOR checksum, so the test bodies can be written without one.
 */
package com.cyrenex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyrenex.android.common.beans.GpsFixQuality;
import com.cyrenex.android.common.util.NmeaLocationConversion;
import com.cyrenex.android.common.util.nmea.parser.GGAParser;
import com.cyrenex.android.common.util.nmea.parser.NAVParser;

import net.sf.marineapi.nmea.parser.ParseException;
import net.sf.marineapi.nmea.util.Position;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class NmeaParsersTest {
    /**
     * This is a "$GPV" sentence with no checksum, which NAVParser accepts; the other tests derive
     * their variants from it by replacing one field with String.replace.
     */
    private static final String NAV = "$GPV,123519,3015.1234,N,12030.5000,W,545.4,M,1.5,87.2,230394,12,6,9,0.9,3,A,00,15,20,7";

    @Test
    public void navSentenceGivesEveryField() {
        NAVParser nav = new NAVParser(NAV);
        Position pos = nav.getPosition();
        // Coordinates are degrees plus minutes/60, so 3015.1234 N gives 30 + 15.1234/60 ≈
        // 30.25206, and the W hemisphere makes the longitude negative.
        assertEquals(30 + 15.1234 / 60, pos.getLatitude(), 1e-9);
        assertEquals(-(120 + 30.5 / 60), pos.getLongitude(), 1e-9);
        assertEquals(545.4, pos.getAltitude(), 1e-9);
        assertEquals(12, nav.getTime().getHour());
        assertEquals(35, nav.getTime().getMinutes());
        assertEquals(1.5, nav.getSpeed(), 1e-9);
        assertEquals(87.2, nav.getCourse(), 1e-9);
        Calendar c = Calendar.getInstance();
        c.setTime(nav.getUtcDate());
        assertEquals(1994, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(23, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, nav.getSatelliteCount());
        assertEquals(6, nav.getBeidouCount());
        assertEquals(9, nav.getCn0GreatThan40Count());
        assertEquals("0.9", nav.getHorizontalDOP());
        assertEquals(3, nav.getDgpsAge());
        assertEquals('A', nav.getQualityFlag());
        assertEquals("00", nav.getErrorFlag());
        assertEquals(15, nav.getGnssCpu());
        assertEquals(20, nav.getInsCpu());
        assertEquals(7, nav.getLiveCount());

        // An altitude of 100 with unit f is converted to metres: 100 × 0.3048 = 30.48.
        NAVParser feet = new NAVParser(NAV.replace(",545.4,M,", ",100,f,"));
        assertEquals(30.48, feet.getPosition().getAltitude(), 1e-9);
        // An empty DGPS-age field reads as 0 rather than throwing.
        assertEquals(0, new NAVParser(NAV.replace(",0.9,3,A,", ",0.9,,A,")).getDgpsAge());
    }

    @Test
    public void navSentenceWithAWrongAltitudeUnitFails() {
        // The constructor accepts the K unit; only getPosition rejects it, with a ParseException
        // whose message names the unit.
        NAVParser nav = new NAVParser(NAV.replace(",545.4,M,", ",545.4,K,"));
        try {
            nav.getPosition();
            fail("K is no altitude unit");
        } catch (ParseException expected) {
            assertTrue(expected.getMessage().contains("K"));
        }
        try {
            // A GGA sentence is refused already in the constructor, with IllegalArgumentException
            // rather than ParseException.
            new NAVParser("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");
            fail("a GGA sentence is no V sentence");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ggaIsParsedRebuiltAndParsedAgain() {
        // The sentence helper appends a matching checksum; fix-quality field 4 maps to
        // GpsFixQuality.RTK.
        GGAParser gga = new GGAParser(sentence("GPGGA,000001,3100.0000,N,12100.0000,E,4,8,1.2,0,M,-32,M,3,0"));
        assertEquals(31.0, gga.getPosition().getLatitude(), 1e-9);
        assertEquals(121.0, gga.getPosition().getLongitude(), 1e-9);
        assertEquals(GpsFixQuality.RTK, gga.getFixQuality());
        assertEquals(8, gga.getSatelliteCount());
        assertEquals(1.2, gga.getHorizontalDOP(), 1e-9);
        assertEquals(3.0, gga.getDgpsAge(), 1e-9);

        // After setPosition, toString must emit a checksum equal to the XOR of everything between
        // '$' and '*'.
        gga.setPosition(new Position(30.5, 114.25));
        String rebuilt = gga.toString();
        String body = rebuilt.substring(1, rebuilt.indexOf('*'));
        assertEquals(checksum(body), rebuilt.substring(rebuilt.indexOf('*') + 1));
        GGAParser again = new GGAParser(rebuilt);
        // The 1e-6 tolerance allows for rounding when the rebuilt sentence writes the position in
        // degree-minute form.
        assertEquals(30.5, again.getPosition().getLatitude(), 1e-6);
        assertEquals(114.25, again.getPosition().getLongitude(), 1e-6);

        // "2130.0000" is 21 degrees 30 minutes, so 21 + 30/60 = 21.5.
        assertEquals(21.5, NmeaLocationConversion.nmeaToDot("2130.0000"), 1e-9);
        // A truncated GGA, plain text and the NAV sentence must each throw some RuntimeException
        // from the GGAParser constructor.
        for (String bad : new String[]{"$GPGGA,000001,3100.0000,N*00", "not nmea", NAV}) {
            try {
                new GGAParser(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
        // The S and W hemispheres must come back as a southern latitude.
        assertFalse(new GGAParser(sentence("GPGGA,000001,3100.0000,S,12100.0000,W,1,8,1,0,M,-32,M,3,0")).getPosition().isLatitudeNorth());
    }

    /**
     * Wraps a body as "$body*XX", so a test never has to write a checksum by hand.
     */
    private static String sentence(String body) {
        return "$" + body + "*" + checksum(body);
    }

    /**
     * XORs every character of the body and prints two uppercase hex digits; for example, the body
     * "A" gives 0x41, which prints as "41".
     */
    private static String checksum(String body) {
        int sum = 0;
        for (char ch : body.toCharArray()) sum ^= ch;
        return String.format("%02X", sum);
    }
}
