/*
 * Exercises the shared Android library under Robolectric: the WGS-84 to GCJ-02 shift, connectivity
 * callbacks, file logs and file helpers, the event-bus log recorder, the object pool, the
 * condition-gated consumer, time helpers, device info and the error toast. Several are reached
 * through getIntance or getInstance, and their state outlives a test. So the recorder test
 * measures entries against a copy taken first, and the log test sets Ulog's static flags back in a
 * finally block.
 */
package com.cyrenex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.cyrenex.android.common.eventbus.LogRecorder;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.location.PopLocation;
import com.cyrenex.android.common.util.ConditionsTrueDo;
import com.cyrenex.android.common.util.ErrorHandler;
import com.cyrenex.android.common.util.EvilTransform;
import com.cyrenex.android.common.util.FileLog;
import com.cyrenex.android.common.util.FileLogManager;
import com.cyrenex.android.common.util.FileLogOnlyMessage;
import com.cyrenex.android.common.util.FileUtil;
import com.cyrenex.android.common.util.ObjectPool;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.TimeUtil;
import com.cyrenex.android.common.util.ULogUtil;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.common.util.network.NetworkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wgs84PointsMoveToGcj02AndPopLocationsKeepTheirOriginal() {
        // transform returns a new Location with the shifted coordinates.
        Location moved = EvilTransform.transform(39.9, 116.4);
        // the offset the formula gives for Beijing: a few hundred metres to the south-east
        assertEquals(39.9 + 0.001403530, moved.getLatitude(), 1e-8);
        // The longitude moves by about 0.00624°, more than four times the latitude's shift.
        assertEquals(116.4 + 0.006242785, moved.getLongitude(), 1e-8);

        Location src = new Location("gps");
        src.setLatitude(39.9);
        src.setLongitude(116.4);
        Location original = new Location("raw");
        original.setLatitude(39.9);
        original.setLongitude(116.4);
        // The current and original locations start at the same point.
        PopLocation pop = new PopLocation(src, original);
        // Both the current and original positions get the same shift, in a new PopLocation; pop
        // and its original keep their values, and the originals are separate objects.
        PopLocation shifted = EvilTransform.transformPopLocation(pop);
        assertEquals(moved.getLatitude(), shifted.getLatitude(), 1e-12);
        assertEquals(moved.getLongitude(), shifted.getOriginalLocation().getLongitude(), 1e-12);
        assertEquals("the source is untouched", 39.9, pop.getLatitude(), 0);
        assertEquals("its original too", 116.4, pop.getOriginalLocation().getLongitude(), 0);
        assertNotSame(pop.getOriginalLocation(), shifted.getOriginalLocation());
    }

    @Test
    public void connectivityChangesReachTheRegisteredCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // init must run before getIntance for the manager to have a context.
        NetworkManager.init(app);
        NetworkManager manager = NetworkManager.getIntance();
        // No active network means not available.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(manager.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(manager.isNetworkAvailable());

        BlockingQueue<Boolean> seen = new LinkedBlockingQueue<>();
        // The callback gets one Boolean for each connectivity change the manager sees.
        manager.registerCallback(seen::add);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts run on the main looper, so it is idled before polling; poll waits up to five
        // seconds.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, seen.poll(5, TimeUnit.SECONDS));
        // The available flag follows the last broadcast.
        assertFalse("the broadcast's state is kept", manager.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(true, seen.poll(5, TimeUnit.SECONDS));
        manager.close();
        // A second close returns without throwing.
        manager.close();
    }

    @Test
    public void fileLogsAndFilesReadBackAsWritten() throws Exception {
        String dir = new File(tmp.getRoot(), "logs/a").getPath();
        // This log writes only the message text on each line.
        FileLog plain = new FileLogOnlyMessage("t", dir, "plain.log");
        assertTrue(FileLogManager.getIntance().addLog("t", plain));
        // The log's status is still off, so this message is dropped.
        FileLogManager.getIntance().log("t", "not yet");
        plain.setStatus(true);
        FileLogManager.getIntance().log("t", "first line");
        FileLogManager.getIntance().log("t", "second line");
        // Closing flushes the file before it is read.
        FileLogManager.getIntance().close("t");
        assertEquals("first line\nsecond line\n", read(new File(dir, "plain.log")));
        // An empty name is refused.
        assertFalse(FileLogManager.getIntance().addLog("", plain));

        // The full log wraps each message in a message element.
        FileLog xml = new FileLog("x", dir, "full.log");
        xml.setStatus(true);
        xml.log("with record");
        xml.close();
        assertTrue(read(new File(dir, "full.log")).contains("<message>with record</message>"));

        // With storage mounted, warnings are also written to a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ulog.isDebug = true;
        try {
            Ulog.w("tag", "through ulog");
            // Debug messages are not written to the file, and the blank text given to writeLog2Sd
            // is not either.
            Ulog.d("tag", "debug stays in logcat");
            ULogUtil.writeLog2Sd("  ");
            // Files sit under qx_log, in a folder for the day, then a folder for the run.
            File root = new File(Environment.getExternalStorageDirectory(), "qx_log");
            File[] days = root.listFiles();
            File[] runs = days[0].listFiles();
            FileLogManager.getIntance().close(ULogUtil.QXLOG);
            assertEquals("through ulog\n", read(new File(runs[0], ULogUtil.QXLOG)));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            ULogUtil.flag = true;
            // Only checks that logging with storage unmounted returns without throwing.
            Ulog.w("tag", "no storage, no file log");
        } finally {
            // The flags are static, so they are set back for the other tests.
            Ulog.isDebug = false;
            ULogUtil.flag = true;
        }

        String path = new File(tmp.getRoot(), "f.txt").getPath();
        FileUtil files = FileUtil.getIntance();
        // write with append false starts the file; with true it adds a line.
        assertEquals(FileUtil.SUCCESS, files.write(path, "a", false));
        assertEquals(FileUtil.SUCCESS, files.write(path, "b", true));
        // Lines read back joined by newlines, with no trailing one.
        assertEquals("a\nb", files.getFileContent(path));
        assertEquals(FileUtil.SUCCESS, files.deleteFile(path));
        assertNull(files.getFileContent(path));
        // A missing file gives NOTFILE and an empty path INPUTEMPTY.
        assertEquals(FileUtil.NOTFILE, files.deleteFile(path));
        assertEquals(FileUtil.INPUTEMPTY, files.deleteFile(""));

        String stored = new File(tmp.getRoot(), "s.txt").getPath();
        // writeAndStoreFile keeps its writer open between calls until close(path).
        files.writeAndStoreFile(stored, "kept", false);
        files.write(stored, "plain", true);
        assertEquals("a plain write leaves no closed writer behind", FileUtil.SUCCESS, files.writeAndStoreFile(stored, "kept again", true));
        // Closes the stored writer so all three lines are on disk before reading.
        files.close(stored);
        assertEquals("kept\nplain\nkept again", files.getFileContent(stored));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void debugMessagesReachTheLogRecorderFoldingRepeats() throws Exception {
        // Reads the singleton's private entries by reflection; the copy fixes the count before
        // these posts.
        Field field = LogRecorder.class.getDeclaredField("entries");
        field.setAccessible(true);
        List<String> before = new ArrayList<>((List<String>) field.get(LogRecorder.getInstance()));
        PopEventBus.debug("hello");
        PopEventBus.debug("hello");
        // Two equal debug messages and a LogEvent with code 11 together add exactly one entry.
        PopEventBus.getDefault().post(new com.cyrenex.android.common.eventbus.LogEvent(11, "IN", "5"));
        List<String> entries = (List<String>) field.get(LogRecorder.getInstance());
        assertEquals(before.size() + 1, entries.size());
        String last = entries.get(entries.size() - 1);
        // An entry is two hh:mm:ss times, " : ", the message and a newline.
        assertTrue(last, last.matches("\\d\\d:\\d\\d:\\d\\d  \\d\\d:\\d\\d:\\d\\d : hello\n"));
    }

    @Test
    public void poolsConditionsAndTimes() {
        // Capacity 1: two gets make two objects, and after both are released only the last one is
        // kept.
        ObjectPool<StringBuilder> pool = new ObjectPool<>(1);
        StringBuilder first = pool.get(StringBuilder.class);
        StringBuilder second = pool.get(StringBuilder.class);
        assertNotSame(first, second);
        pool.release(first);
        pool.release(second);
        assertSame("the pool keeps one, the newest", second, pool.get(StringBuilder.class));

        List<Integer> got = new ArrayList<>();
        // Holds up to two items until its flag is set. Of 1, 2 and 3, only 2 and 3 are kept, and
        // they reach the consumer before 4.
        ConditionsTrueDo<Integer> waiting = new ConditionsTrueDo<>(2, got::add);
        waiting.add(1);
        waiting.add(2);
        waiting.add(3);
        assertTrue(got.isEmpty());
        waiting.setFlag(true);
        waiting.add(4);
        assertEquals(List.of(2, 3, 4), got);

        // An empty pattern gives null.
        assertNull(TimeUtil.getTime("", 0));
        // Noon UTC on the epoch day is still 1970/01/01 at any offset from −12 h up to, but not
        // including, +12 h.
        assertEquals("1970/01/01", TimeUtil.getTime("yyyy/MM/dd", 12 * 3600 * 1000L));
        TimeUtil.resetTime();
        long begin = TimeUtil.getSDKBeginSystemTime();
        // After resetTime, the SDK clock never reads below its start.
        assertTrue(TimeUtil.getSDKSystemTime() >= begin);
    }

    @Test
    public void deviceAndAppInfo() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.allarix.qqslcloudtest", PublicLib.getAppPackageName(app));
        assertEquals("1.0.0", PublicLib.getVersionName(app));
        // The standard MD5 of "abc", in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PublicLib.md5("abc"));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("868001234567890");
        shadowOf(tm).setLine1Number("13800000000");
        // Without the phone-state permission both lookups give null.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertNull("refused permission", PublicLib.getIMEI(app));
        assertNull("refused permission", PublicLib.getPhoneNum(app));
        shadowOf(tm).setReadPhoneStatePermission(true);
        assertEquals("868001234567890", PublicLib.getIMEI(app));
        assertEquals("13800000000", PublicLib.getPhoneNum(app));
        // The message starts with the throwable's toString.
        assertTrue(PublicLib.getThrowableMsg(new IllegalStateException("boom")).startsWith("java.lang.IllegalStateException: boom"));
        // With no key in the manifest's meta-data, an empty string comes back.
        assertEquals("no meta-data, no key", "", PublicLib.getAppKey(app));
    }

    @Test
    public void errorsAreShownAsAToast() throws Exception {
        ErrorHandler.init(RuntimeEnvironment.getApplication());
        // handleError is called off the main thread, and the worker must still end within five
        // seconds.
        Thread shower = new Thread(() -> ErrorHandler.handleError("upload", new IllegalStateException("boom")));
        shower.setDaemon(true);
        shower.start();
        shower.join(5000);
        assertFalse("the worker goes on", shower.isAlive());
        // The toast is posted to the main looper, so it only shows once the looper runs; its text
        // is the tag and the message joined by a colon.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("upload:boom", ShadowToast.getTextOfLatestToast());
        // The one-argument form shows its text unchanged.
        ErrorHandler.handleError("on the main thread");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("on the main thread", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a whole file as UTF-8.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
