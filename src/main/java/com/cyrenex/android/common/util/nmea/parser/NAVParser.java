/*
 * Reads a comma-separated sentence with id V whose 20 data fields carry time, position, altitude,
 * speed, course, date, satellite counts, DOP, correction age, flags and CPU and liveness counters.
 * One constructor builds an empty sentence for a talker, the other parses a received string. Each
 * getter reads one field by the index constants through the typed readers inherited via
 * PositionParser. getDgpsAge alone catches read failures, returning 0 instead.
 */
package com.cyrenex.android.common.util.nmea.parser;

import com.cyrenex.android.common.util.nmea.sentence.SentenceId;

import net.sf.marineapi.nmea.parser.ParseException;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;
import net.sf.marineapi.nmea.util.Units;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NAVParser extends PositionParser {

    /**
     * Field indexes after the sentence id; 0 through 19 make up the 20 fields given to the talker
     * constructor.
     */
    private static final int UTC_TIME = 0;
    private static final int LATITUDE = 1;
    private static final int LAT_HEMISPHERE = 2;
    private static final int LONGITUDE = 3;
    private static final int LON_HEMISPHERE = 4;
    private static final int ALTITUDE = 5;
    private static final int ALTITUDE_UNITS = 6;
    private static final int SPEED = 7;
    private static final int COURSE = 8;//°
    private static final int UTC_DATE = 9;
    private static final int SATELLITES_IN_USE = 10;
    private static final int BEIDOU_IN_USE = 11;
    private static final int CN0_GREAT_THAN_40 = 12;
    private static final int HORIZONTAL_DILUTION = 13;
    private static final int DGPS_AGE = 14;
    private static final int QUALITY_FLAG = 15;
    private static final int ERROR_FLAG = 16;
    private static final int GNSS_CPU = 17;
    private static final int INS_CPU = 18;
    private static final int LIVE_COUNT = 19;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");

    /**
     * Matched case-sensitively in getAltitudeUnits: only 'M' and lowercase 'f' are accepted.
     */
    char ALT_UNIT_METERS = 'M';
    char ALT_UNIT_FEET = 'f';

    public NAVParser(TalkerId talkerId) {
        // Creates 20 empty fields, one per index constant, for building an outgoing sentence.
        super(talkerId, SentenceId.V, 20);
    }

    public NAVParser(String nmea) {
        super(nmea, SentenceId.V);
    }

    /**
     * Gets the time.
     *
     * @return the time
     */
    public Time getTime() {
        String strTime = getStringValue(UTC_TIME);
        return new Time(strTime);
    }

    /**
     * Gets the position.
     *
     * @return the position
     */
    public Position getPosition() {
        Position pos = parsePosition(LATITUDE, LAT_HEMISPHERE, LONGITUDE, LON_HEMISPHERE);
        // Altitude is set only when both value and unit fields are present; otherwise the position
        // keeps whatever parsePosition gave it.
        if (hasValue(ALTITUDE) && hasValue(ALTITUDE_UNITS)) {
            double value = getAltitude();
            Units unit = getAltitudeUnits();
            if (unit.equals(Units.FEET)) {
                // Feet are converted to meters, so the stored altitude is always in meters: 100 ft
                // gives 30.48.
                value = value * 0.3048;
            }
            pos.setAltitude(value);
        }
        return pos;
    }

    /**
     * Gets the altitude.
     *
     * @return the altitude
     */
    public double getAltitude() {
        return getDoubleValue(ALTITUDE);
    }

    /**
     * Gets the altitude units.
     *
     * @return the altitude units
     */
    public Units getAltitudeUnits() {
        char altUnits = getCharValue(ALTITUDE_UNITS);

        // Any other character, such as 'F' or 'm', throws ParseException, and getPosition then
        // fails too.
        if (altUnits == ALT_UNIT_METERS || altUnits == ALT_UNIT_FEET) {
            return Units.valueOf(altUnits);
        } else {
            throw new ParseException(String
                    .format("Invalid altitude unit indicator: %s", altUnits));
        }
    }

    /**
     * 速度
     *
     * @return 速度
     */
    public double getSpeed() {
        return getDoubleValue(SPEED);
    }

    /**
     * 航向
     *
     * @return 航向
     */
    public double getCourse() {
        return getDoubleValue(COURSE);
    }

    public Date getUtcDate() {
        String strDate = getStringValue(UTC_DATE);
        // The ddMMyy field is parsed by the marine library's Date and turned into a
        // java.util.Date.
        return new net.sf.marineapi.nmea.util.Date(strDate).toDate();

    }

    public int getSatelliteCount() {
        return getIntValue(SATELLITES_IN_USE);
    }

    public int getBeidouCount() {
        return getIntValue(BEIDOU_IN_USE);
    }

    public int getCn0GreatThan40Count() {
        return getIntValue(CN0_GREAT_THAN_40);
    }

    /**
     * Returned as the raw field text; callers must parse the number themselves.
     */
    public String getHorizontalDOP() {
        return getStringValue(HORIZONTAL_DILUTION);
    }

    public int getDgpsAge() {
        int value = 0;
        // An empty or non-integer age field yields 0, so 0 means either zero age or no value.
        try {
            value = getIntValue(DGPS_AGE);
        } catch (Exception e) {
        }
        return value;
    }

    public char getQualityFlag() {
        // A single character; the field must hold exactly one.
        return getCharValue(QUALITY_FLAG);
    }

    public String getErrorFlag() {
        return getStringValue(ERROR_FLAG);
    }

    public int getGnssCpu() {
        return getIntValue(GNSS_CPU);
    }

    public int getInsCpu() {
        return getIntValue(INS_CPU);
    }

    public int getLiveCount() {
        return getIntValue(LIVE_COUNT);
    }

}
