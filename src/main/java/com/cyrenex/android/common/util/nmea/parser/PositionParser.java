package com.cyrenex.android.common.util.nmea.parser;

import com.cyrenex.android.common.util.NmeaLocationConversion;
import com.cyrenex.android.common.util.nmea.sentence.SentenceId;

import net.sf.marineapi.nmea.parser.SentenceParser;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.util.Position;

/**
 * Base of the project's parsers for sentences with a position. Java Marine API has one too, but it
 * is package-private there and takes only its own sentence ids, so this one builds on its public
 * SentenceParser and reads the position itself.
 */
public abstract class PositionParser extends SentenceParser {

    protected PositionParser(TalkerId talkerId, SentenceId sentenceId, int size) {
        super(talkerId, sentenceId.name(), size);
    }

    protected PositionParser(String nmea, SentenceId sentenceId) {
        super(nmea, sentenceId.name());
    }

    /** Latitude and longitude in "ddmm.mmmm" with their hemisphere letters; S and W are negative. */
    protected Position parsePosition(int latIndex, int latHemIndex, int lonIndex, int lonHemIndex) {
        double lat = NmeaLocationConversion.nmeaToDot(getStringValue(latIndex));
        double lon = NmeaLocationConversion.nmeaToDot(getStringValue(lonIndex));
        if (getCharValue(latHemIndex) == 'S') {
            lat = -lat;
        }
        if (getCharValue(lonHemIndex) == 'W') {
            lon = -lon;
        }
        return new Position(lat, lon);
    }
}
