package com.cyrenex.android.common.util.nmea.sentence;

/**
 * The project's own sentence ids, beside those of Java Marine API (net.sf.marineapi), which has no
 * V sentence.
 */
public enum SentenceId {
    /** The receiver's navigation sentence, parsed by NAVParser. */
    V
}
