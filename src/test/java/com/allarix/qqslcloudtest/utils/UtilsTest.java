/*
 * Checks the app's helpers with plain JUnit: size and time formatting, JSON parsing into
 * DesignPoint, an AES round trip, and the sliding-window filter that takes or refuses new
 * elevations.
 */
package com.allarix.qqslcloudtest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarix.qqslcloudtest.entity.DesignPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizesAreFormattedMeasuredAndSummed() throws Exception {
        assertEquals("0K", SizeUtils.getDataSize(1023));
        // 1048575 / 1024 is 1023.999, shown as 1023K, so kilobytes are cut down, not rounded.
        assertEquals("1023K", SizeUtils.getDataSize(1024 * 1024 - 1));
        // 1572864 is 1.5 × 1048576.
        assertEquals("1.5M", SizeUtils.getDataSize(1572864));

        File real = tmp.newFile("a.bin");
        Files.write(real.toPath(), new byte[1234]);
        assertEquals(1234, SizeUtils.getFileSizes(real));
        File missing = new File(tmp.getRoot(), "missing.bin");
        // A missing file counts as 0 bytes and is created empty as a side effect.
        assertEquals(0, SizeUtils.getFileSizes(missing));
        assertTrue("a missing file is created empty", missing.exists());

        assertEquals(6.5, SizeUtils.getSum(Arrays.asList(1.0, 2.5, 3.0)), 1e-9);
        // An empty list sums to 0.
        assertEquals(0, SizeUtils.getSum(Collections.<Double>emptyList()), 0);
    }

    @Test
    public void timesAreFormatted() {
        // 3661 s is 1 h, 1 min and 1 s.
        assertEquals("01:01:01", TimeUtils.getTimes(3661));
        // 30 h is more than 86400 s, so the over-a-day text replaces hh:mm:ss.
        assertEquals("大于1天", TimeUtils.getTimes(30 * 3600));
        assertEquals("大于1天", TimeUtils.getTimes(2 * 86400));
        // change writes mm:ss under an hour and hh:mm:ss from an hour on; 725 = 12 × 60 + 5, and
        // 37230 = 10 h 20 min 30 s.
        assertEquals("00:05", TimeUtils.change(5));
        assertEquals("00:42", TimeUtils.change(42));
        assertEquals("01:15", TimeUtils.change(75));
        assertEquals("12:05", TimeUtils.change(725));
        assertEquals("01:01:01", TimeUtils.change(3661));
        assertEquals("10:20:30", TimeUtils.change(37230));
    }

    @Test
    public void designPointJsonIsParsed() {
        String points = "[{'baseType':'point','id':'7','description':'d','coordinate':"
                + "[{'longitude84':108.9,'latitude84':34.2,'elevation':400.5,'typeName':'泉室','isLoft':'lofting'}]}]";
        // getObject reads single-quoted JSON, with the list under the key Data.
        DesignPoint design = JsonTools.getObject("{'Data':" + points + "}", DesignPoint.class);
        assertEquals(1, design.getData().size());
        DesignPoint.Points.Point p = design.getData().get(0).getCoordinate().get(0);
        assertEquals("7", design.getData().get(0).getId());
        assertEquals(108.9, p.getLongitude84(), 1e-9);
        assertEquals(400.5, p.getElevation(), 1e-9);
        assertEquals("泉室", p.getTypeName());

        // getList parses the bare array into the same point types.
        List<DesignPoint.Points> list = JsonTools.getList(points, DesignPoint.Points.class);
        assertEquals("lofting", list.get(0).getCoordinate().get(0).getIsLoft());
    }

    @Test
    public void aesEncryptThenDecryptGivesTheText() throws Exception {
        // Sixteen-character key and IV, the sizes AES-128 expects.
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        String hex = AESOperator.Encrypt("hello", key, iv);
        // The five bytes of "hello" fill one 16-byte block, printed as 32 upper-case hex digits.
        assertEquals(32, hex.length());
        assertEquals(hex.toUpperCase(), hex);
        assertEquals("hello", AESOperator.decrypt(hex, key, iv));
        assertEquals("水利云测", AESOperator.decrypt(AESOperator.Encrypt("水利云测", key, iv), key, iv));
        // A short key gives null instead of an exception, in either direction.
        assertEquals(null, AESOperator.Encrypt("hello", "short", iv));
        assertEquals(null, AESOperator.decrypt(hex, "short", iv));
    }

    @Test
    public void slidingWindowMovesOnNearValuesAndTakesAFarOneOnTheFourthTry() {
        // The counter is static and shared between calls and tests, so it is reset first.
        SlidingWindowUtils.elevationErrorNumber = 0;
        List<Double> window = new ArrayList<>();
        // Thirty equal values fill the window to 30 entries.
        for (int i = 0; i < 30; i++) SlidingWindowUtils.getSlidingWindowList(window, 5, 5, 1, 100, true, false);
        assertEquals(30, window.size());

        // A near value goes in at once at the end, and the window stays at 30 entries, shifting
        // the older ones left.
        SlidingWindowUtils.getSlidingWindowList(window, 5, 5, 1, 110, true, false);
        assertEquals(110, window.get(29), 0);
        assertEquals(100, window.get(28), 0);

        // A far value is refused three times running; the fourth try takes it and sets the counter
        // back to 0.
        for (int i = 0; i < 3; i++) {
            SlidingWindowUtils.getSlidingWindowList(window, 5, 5, 1, 500, true, false);
            assertEquals(110, window.get(29), 0);
        }
        SlidingWindowUtils.getSlidingWindowList(window, 5, 5, 1, 500, true, false);
        assertEquals(500, window.get(29), 0);
        assertEquals(0, SlidingWindowUtils.elevationErrorNumber);

        // With 20 instead of 1 in the fourth argument, the value is refused and the window is left
        // as it was.
        SlidingWindowUtils.getSlidingWindowList(window, 5, 5, 20, 100, true, false);
        assertEquals("too fast: unchanged", 500, window.get(29), 0);
    }
}
