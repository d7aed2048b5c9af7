package com.cyrenex.android.common.util.nmea.parser;

import com.cyrenex.android.common.beans.GpsFixQuality;

import net.sf.marineapi.nmea.parser.ParseException;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.Position;

/**
 * A GGA sentence. Java Marine API parses it, but its GGAParser is package-private, so this public
 * class hands on to the parser its SentenceFactory makes, and gives the fix quality as the
 * project's GpsFixQuality.
 */
public class GGAParser {
    private final GGASentence sentence;

    /** Throws when the text is no valid NMEA sentence or no GGA sentence. */
    public GGAParser(String nmea) {
        Sentence parsed = SentenceFactory.getInstance().createParser(nmea);
        if (!(parsed instanceof GGASentence)) {
            throw new ParseException("Not a GGA sentence: " + nmea);
        }
        sentence = (GGASentence) parsed;
    }

    public Position getPosition() {
        return sentence.getPosition();
    }

    public void setPosition(Position position) {
        sentence.setPosition(position);
    }

    public GpsFixQuality getFixQuality() {
        return GpsFixQuality.valueOf(sentence.getFixQuality().toInt());
    }

    public int getSatelliteCount() {
        return sentence.getSatelliteCount();
    }

    public double getHorizontalDOP() {
        return sentence.getHorizontalDOP();
    }

    public double getDgpsAge() {
        return sentence.getDgpsAge();
    }

    /** The sentence with its checksum computed anew. */
    @Override
    public String toString() {
        return sentence.toSentence();
    }
}
