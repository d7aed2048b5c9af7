package com.qx.wz.sdk.rtcm;

import android.content.Context;

import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.ntrip.NtripClient;
import com.qx.wz.ntrip.NtripData;
import com.qx.wz.ntrip.NtripListener;
import com.qx.wz.ntrip.WzNtripSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.NtripCaster;
import standin.PopServer;

/**
 * The library's example, out of the default test run:
 * mvn -q test -Dtest=RtcmExample [-Dbytes=text | -Dfile=path] [-DappKey=.. -Dsecret=.. -DdeviceId=..]
 * It starts the stand-in caster and POP server on loopback, points WzSdkSwitcher at them, feeds the
 * caster's mount, prints what NtripClient receives, then runs RtcmClient and prints its statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcmExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("file");
        // -Dfile takes precedence over -Dbytes. The bytes text, or its default, is sent as its
        // UTF-8 encoding.
        byte[] corrections = file != null ? Files.readAllBytes(Paths.get(file))
                : System.getProperty("bytes", "RTCM example bytes").getBytes(StandardCharsets.UTF_8);
        Context context = RuntimeEnvironment.getApplication();
        try (NtripCaster caster = new NtripCaster(0, "example"); PopServer pop = new PopServer(0)) {
            WzSdkSwitcher.getInstance().setDefault_host("127.0.0.1");
            WzSdkSwitcher.getInstance().setDefault_port(caster.getPort());
            WzSdkSwitcher.getInstance().setRest_host("127.0.0.1");
            WzSdkSwitcher.getInstance().setRest_port(pop.getPort());
            // The mount is read from the same switcher the client uses, so the SOURCE line and the
            // NtripClient name one mount.
            String mount = WzSdkSwitcher.getInstance().getDefault_mountpoint();

            Socket base = new Socket("127.0.0.1", caster.getPort());
            // The word after SOURCE matches the string passed to NtripCaster. The blank line ends
            // the request header.
            base.getOutputStream().write(("SOURCE example /" + mount + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Blocks until the caster has answered with 12 bytes, so the base is registered before
            // the client asks for the mount.
            base.getInputStream().readNBytes(12);
            // A one-element array lets the anonymous listener add to a count that the loop below
            // reads.
            final int[] received = {0};
            NtripClient ntrip = new NtripClient(context, new WzNtripSetting(mount, "RTCM32"), 31.0, 121.0);
            ntrip.setListener(new NtripListener() {
                @Override
                public void onNtripData(NtripData data) {
                    received[0] += data.getLength();
                    // ISO-8859-1 maps every byte to one char, so binary corrections print without
                    // decoding errors.
                    System.out.println("NtripClient received " + data.getLength() + " bytes: "
                            + new String(data.getBytes(), 0, data.getLength(), StandardCharsets.ISO_8859_1));
                }

                @Override
                public void onNtripStatus(int code, String msg) {
                    System.out.println("NtripClient state " + code);
                }

                @Override
                public void onNtripSent(String line) {
                    System.out.print("NtripClient sent " + line);
                }
            });
            ntrip.start();
            // Polls up to 100 × 50 ms = 5 s until the caster has logged a client line, so the
            // corrections are not written before the client has subscribed.
            for (int i = 0; i < 100 && caster.clientLines().isEmpty(); i++) Thread.sleep(50);
            OutputStream out = base.getOutputStream();
            out.write(corrections);
            out.flush();
            // Stops once the listener's total reaches corrections.length, or after 5 s.
            for (int i = 0; i < 100 && received[0] < corrections.length; i++) Thread.sleep(50);
            ntrip.stop();
            base.close();

            // Each credential falls back to an example value when its system property is unset.
            RtcmClient rtcm = new RtcmClient(context, System.getProperty("appKey", "example-key"),
                    System.getProperty("secret", "example-secret"), System.getProperty("deviceId", "example-device"),
                    "phone", null);
            rtcm.requestRtcmUpdate(new WzRtcmListener() {
                @Override
                public void onRtcmDatachanged(RtcmSnippet snippet) {
                    System.out.println("RtcmClient corrections: " + snippet.getCount() + " bytes");
                }

                @Override
                public void onStatusChanaged(int code, String msg) {
                    System.out.println("RtcmClient status " + code + ": " + msg);
                }
            }, 31.0, 121.0, null);
            // Up to 5 s for RtcmClient to post shadow.uploadTrack to the POP server before it is
            // closed.
            for (int i = 0; i < 100 && pop.received("shadow.uploadTrack").isEmpty(); i++) Thread.sleep(50);
            rtcm.close();
        }
    }
}
