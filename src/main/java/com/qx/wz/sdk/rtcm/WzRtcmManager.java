package com.qx.wz.sdk.rtcm;

import java.util.Map;

/**
 * The RTCM correction service of the SDK, as RtcmClient gives it.
 */
public interface WzRtcmManager {
    /**
     * Position as latitude and longitude; extraParams carries further options.
     */
    void requestRtcmUpdate(WzRtcmListener listener, double latitude, double longitude,
            Map<String, String> extraParams) throws Exception;

    /**
     * Takes the NMEA GGA sentence text; failures come back as exceptions.
     */
    void sendGGA(String gga) throws Exception;

    void removeUpdate(WzRtcmListener listener);

    WzRtcmAccount getRtcmAccount();

    void close();
}
