/*
 * Runs NtripClient against a local NtripCaster. A base station registers a mount with a SOURCE
 * request, and the client then connects to that mount. The test checks the request headers and the
 * pseudo-GGA built from the start position, and that RTCM bytes are relayed unchanged. It also
 * checks that status codes arrive in their life-cycle order. The test class is the listener, so
 * its three callbacks collect data, status codes and sent lines from the client's thread into
 * synchronized collections. A second test covers an unknown mount and a user the caster refuses.
 */
package com.qx.wz.ntrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qx.wz.dataservice.common.CloudLogCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.NtripCaster;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class NtripClientTest implements NtripListener {
    private NtripCaster caster;
    /**
     * The buffer collects every relayed byte; writes to it are locked because the callbacks come
     * from the client's thread while Wait.until reads its size.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startCaster() throws Exception {
        // Port 0 picks a free port, and "base-pw" is the password a base station must send in its
        // SOURCE line.
        caster = new NtripCaster(0, "base-pw");
    }

    @After
    public void stopCaster() {
        caster.close();
    }

    @Override
    public void onNtripData(NtripData d) {
        synchronized (data) {
            // Only the first getLength bytes are valid, so the whole array is not written.
            data.write(d.getBytes(), 0, d.getLength());
        }
    }

    @Override
    public void onNtripStatus(int code, String msg) {
        states.add(code);
    }

    @Override
    public void onNtripSent(String line) {
        sent.add(line);
    }

    /**
     * Builds a client for the given mount and starts it at once; 30.5, 114.25 is the position from
     * which the first GGA is made.
     */
    private NtripClient client(String mount) throws Exception {
        WzNtripSetting setting = new WzNtripSetting("127.0.0.1", caster.getPort(), mount, "RTCM32");
        setting.setSdkType("ANDROID_RTCM_SDK");
        setting.setmDeviceInfo("dev-1|phone");
        NtripClient client = new NtripClient(RuntimeEnvironment.getApplication(), setting, 30.5, 114.25);
        client.setListener(this);
        client.start();
        return client;
    }

    /**
     * Registers a base station with an NTRIP SOURCE request; readNBytes blocks until the 12-byte
     * "ICY 200 OK\r\n" reply arrives, so the mount exists before any client asks for it.
     */
    private Socket baseStation(String mount) throws Exception {
        Socket base = new Socket("127.0.0.1", caster.getPort());
        base.getOutputStream().write(("SOURCE base-pw /" + mount + "\r\nSource-Agent: test\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] ok = new byte[12];
        assertEquals(12, base.getInputStream().readNBytes(ok, 0, 12));
        assertEquals("ICY 200 OK\r\n", new String(ok, StandardCharsets.US_ASCII));
        return base;
    }

    @Test
    public void correctionsStreamFromTheCasterAfterTheRequestAndThePseudoGga() throws Exception {
        Socket base = baseStation("MOUNT");
        NtripClient client = client("MOUNT");
        Wait.until("the GGA at the caster", () -> !caster.clientLines().isEmpty());
        String request = caster.requests().get(0);
        // The request lines are separated by '\n' alone, which is why the header checks match on
        // "\n…\n".
        assertTrue(request, request.startsWith("GET /MOUNT HTTP/1.0\nUser-Agent: NTRIP_QX TRACK_"));
        assertTrue(request, request.contains("\nSdk-Type: ANDROID_RTCM_SDK\n"));
        assertTrue(request, request.contains("\nDeviceInfo: dev-1|phone\n"));
        String gga = caster.clientLines().get(0);
        // The start position is written as degrees and minutes: 30.5 becomes 30° 30′ ("3030.000")
        // and 114.25 becomes 114° 15′ ("11415.000").
        assertTrue(gga, gga.startsWith("$GPGGA,000001,3030.000,N,11415.000,E,"));
        // onNtripSent reports the line with "\r\n" appended, while the caster records it without
        // the line ending.
        assertEquals(gga + "\r\n", sent.get(0));

        OutputStream corrections = base.getOutputStream();
        // These eight bytes are relayed as they are, and the test checks that the bytes that
        // arrive equal them.
        byte[] rtcm = {(byte) 0xD3, 0, 3, 1, 2, 3, 4, 5};
        corrections.write(rtcm);
        corrections.flush();
        Wait.until("the corrections", () -> data.size() == rtcm.length);
        assertArrayEquals(rtcm, data.toByteArray());
        client.sendLine("$GPGGA,second");
        Wait.until("the second line", () -> caster.clientLines().contains("$GPGGA,second"));

        client.stop();
        // Stopping ends the client's thread asynchronously, so the test waits for the finish code
        // before it reads the order.
        Wait.until("the thread's end", () -> states.contains(CloudLogCode.NTRIP_THREAD_FINISH.getCode()));
        List<Integer> order = new ArrayList<>(states);
        int connected = order.indexOf(CloudLogCode.NTRIP_ALREADY_CONNECT.getCode());
        int icy = order.indexOf(CloudLogCode.NTRIP_ICY_200_OK.getCode());
        int stopped = order.indexOf(CloudLogCode.NTRIP_STOP.getCode());
        int finished = order.indexOf(CloudLogCode.NTRIP_THREAD_FINISH.getCode());
        assertTrue(order.toString(), order.indexOf(CloudLogCode.NTRIP_START.getCode()) < connected);
        // indexOf finds each code's first occurrence; connected ≥ 0 proves the connect code was
        // sent, and the chain fixes the order connect, ICY 200, stop, finish.
        assertTrue(order.toString(), 0 <= connected && connected < icy && icy < stopped && stopped < finished);
        base.close();
    }

    @Test
    public void anUnknownMountAndARefusedUserGiveTheirCodes() throws Exception {
        // No base station has registered "NOPE", so the caster answers with its source table,
        // reported as SOURCETABLE_200_OK.
        NtripClient unknown = client("NOPE");
        Wait.until("the source table", () -> states.contains(CloudLogCode.NTRIP_SOURCETABLE_200_OK.getCode()));
        unknown.stop();

        Socket base = baseStation("PAID");
        // The mount is protected after the base station has registered; the client sends no
        // credentials, so it gets NTRIP_UNAUTHORIZED.
        caster.protect("PAID", "user", "secret");
        NtripClient refused = client("PAID");
        Wait.until("the refusal", () -> states.contains(CloudLogCode.NTRIP_UNAUTHORIZED.getCode()));
        refused.stop();
        base.close();
    }
}
