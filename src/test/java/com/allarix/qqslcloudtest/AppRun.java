/*
 * Runs the app as a phone would for a hand-driven trial. run builds AppHost, grants permissions,
 * sets up a back camera, an accelerometer and a device id, calls one plug-in action, then loops in
 * ticks of 100 ms. Each tick starts queued services, sends a level accelerometer reading, opens or
 * answers the screens started since the last tick, applies pending clicks to the top screen and
 * prints new plug-in answers. The open list and the clicks queue carry state across ticks. open
 * holds the app's own screens started for a result until each finishes and its result is handed
 * back to the screen that started it.
 */
package com.allarix.qqslcloudtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import standin.OssServer;

/**
 * Runs one plug-in action from the app's own start, out of the default test run:
 * mvn -q test -Dtest=AppRun -Dservice=BdPartner -Daction=bdPartnerMessage -Dargs='[]' [-Dclicks=id,..] [-Dseconds=N]
 * [-Dimage=picture] [-Dgrant=false]
 * It prints each answer, starts what the plug-in starts, clicks the listed view ids on the screens
 * it opens as they show, draws them into target/screens/<Activity>.png and hands their results back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPhoneCamera.class)
public class AppRun {

    /** A screen the run opened, and who opened it. */
    private static class Opened {
        /**
         * The activity whose receiveResult gets this screen's result once it finishes.
         */
        final Activity starter;
        /**
         * Kept for its intent, which is handed back unchanged so the starter can match the result
         * to its request.
         */
        final ShadowActivity.IntentForResult started;
        final ActivityController<Activity> controller;

        Opened(Activity starter, ShadowActivity.IntentForResult started, ActivityController<Activity> controller) {
            this.starter = starter;
            this.started = started;
            this.controller = controller;
        }
    }

    /**
     * Shared by every screen and tick. An id waits at the head of the queue until a shown screen
     * has it.
     */
    private final Deque<String> clicks = new ArrayDeque<>();
    /**
     * The most recently opened screen is last, and the loop in run clicks that one as the top
     * screen.
     */
    private final List<Opened> open = new ArrayList<>();
    private AppHost host;

    @Test
    public void run() throws Exception {
        // For example, -Dclicks=a,b queues "a" then "b". An empty property is skipped because
        // splitting "" would queue one empty id.
        String clickList = System.getProperty("clicks", "");
        if (!clickList.isEmpty()) {
            clicks.addAll(Arrays.asList(clickList.split(",")));
        }
        // Port 0 is passed, and the port actually used is read back with getPort for the printout.
        // Objects are kept under target/oss.
        OssServer oss = new OssServer(0, new File("target/oss"), "qqsl");
        oss.useAsProxy();
        System.out.println("OSS stand-in on 127.0.0.1:" + oss.getPort() + ", objects in target/oss");
        host = new AppHost();
        // Only the exact text "false" turns granting off. A missing property or any other value
        // grants every permission the manifest requests.
        if (!"false".equals(System.getProperty("grant"))) {
            // as a user who allowed what the app asks for; -Dgrant=false runs without
            String[] permissions = host.main.getPackageManager()
                    .getPackageInfo(host.main.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(host.main.getApplication()).grantPermissions(permissions);
        }
        // the phone: a back camera whose pictures are the -Dimage file, an accelerometer, a device id
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing. ShadowPhoneCamera.picture is set only when
        // -Dimage is given.
        ShadowCamera.addCameraInfo(0, back);
        if (System.getProperty("image") != null) {
            ShadowPhoneCamera.picture = Files.readAllBytes(Paths.get(System.getProperty("image")));
        }
        SensorManager sensors = host.main.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(host.main.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        // Takes the service the app started at launch, so the loop reports only services started
        // after the action.
        host.startNextService();
        int printed = 0;
        boolean handled = host.execute(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"));
        System.out.println("execute returned " + handled);
        // Seconds become ticks of 100 ms, so the default 5 gives 50 ticks. Each tick sleeps 100 ms
        // of real time for background threads and also advances the main looper by 100 ms, so both
        // clocks move together.
        long end = Integer.parseInt(System.getProperty("seconds", "5")) * 10L;
        for (long tick = 0; tick < end; tick++) {
            Thread.sleep(100);
            AppHost.idle(100);
            // Drains every service queued during this tick, not just the first.
            for (Service service = host.startNextService(); service != null; service = host.startNextService()) {
                System.out.println("started service " + service.getClass().getSimpleName());
            }
            // the phone lies level
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
            followStartedActivities();
            if (!open.isEmpty()) {
                // The top tracked screen is tried again on each tick, for ids that appear only
                // after it loads or changes.
                click(open.get(open.size() - 1).controller.get());
            }
            // printed counts the answers already shown, so each answer is printed exactly once,
            // even when several arrive in one tick.
            while (printed < host.results.size()) {
                PluginResult result = host.results.get(printed++);
                System.out.println("PluginResult " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
            }
        }
    }

    /**
     * Handles every activity start recorded since the last tick, for the main activity and for
     * each open screen, and then hands back the results of the open screens that have finished.
     */
    private void followStartedActivities() throws Exception {
        List<Activity> starters = new ArrayList<>();
        starters.add(host.main);
        for (Opened opened : open) {
            starters.add(opened.controller.get());
        }
        for (Activity starter : starters) {
            List<Intent> plain = new ArrayList<>();
            for (Intent intent = shadowOf(starter).getNextStartedActivity(); intent != null;
                    intent = shadowOf(starter).getNextStartedActivity()) {
                plain.add(intent);
            }
            for (ShadowActivity.IntentForResult started = shadowOf(starter).getNextStartedActivityForResult(); started != null;
                    started = shadowOf(starter).getNextStartedActivityForResult()) {
                Intent forResult = started.intent;
                // A start for a result is also recorded among the plain starts. Removing its
                // filterEquals match keeps the screen from being opened a second time without its
                // result record.
                plain.removeIf(intent -> intent.filterEquals(forResult));
                follow(starter, forResult, started);
            }
            for (Intent intent : plain) {
                follow(starter, intent, null);
            }
        }
        // Iterates over a copy because finished screens are removed from open inside the loop.
        for (Opened opened : new ArrayList<>(open)) {
            Activity activity = opened.controller.get();
            if (activity.isFinishing()) {
                open.remove(opened);
                ShadowActivity shadow = shadowOf(activity);
                System.out.println(activity.getClass().getSimpleName() + " finished with result " + shadow.getResultCode());
                // The result code and data are whatever the screen set before finishing.
                shadowOf(opened.starter).receiveResult(opened.started.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
    }

    /** Opens the app's own screen an intent names, or answers another app's screen started for a result. */
    private void follow(Activity starter, Intent intent, ShadowActivity.IntentForResult started) throws Exception {
        // An intent with no component, or with another package's component, is not launched here.
        // It is printed, and it is answered only when it was started for a result.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(host.main.getPackageName())) {
            System.out.println("started outside activity " + intent);
            if (started != null) {
                answerOutside(starter, started);
            }
            return;
        }
        ActivityController<Activity> controller = AppHost.launch(intent);
        Activity activity = controller.get();
        System.out.println("opened " + activity.getClass().getSimpleName());
        // A plain start of one of the app's own screens is opened, clicked and drawn once but not
        // tracked, so no result is ever handed back for it.
        if (started != null) {
            open.add(new Opened(starter, started, controller));
        }
        click(activity);
        draw(activity);
    }

    /**
     * Answers a camera, gallery or crop screen of another app with the -Dimage file: copied to the
     * output the camera is asked for, returned as the picked item, or returned cropped as "data".
     */
    private static void answerOutside(Activity starter, ShadowActivity.IntentForResult started) throws Exception {
        // Without -Dimage the outside screen gets no answer, and the starter is left waiting.
        String image = System.getProperty("image");
        Intent intent = started.intent;
        if (image == null) {
            return;
        }
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            // A capture writes the picture to the uri given in EXTRA_OUTPUT and returns RESULT_OK
            // with no data intent.
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = starter.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(Paths.get(image)));
            }
        } else if (Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            data = new Intent().setData(Uri.fromFile(new File(image)));
        } else if ("com.android.camera.action.CROP".equals(intent.getAction())) {
            Bitmap picture = BitmapFactory.decodeFile(image);
            // The crop is scaled to outputX by outputY, and a missing extra keeps that side of the
            // picture. For example, outputX 200 alone on a 640x480 picture gives 200x480.
            data = new Intent().putExtra("data", Bitmap.createScaledBitmap(picture,
                    intent.getIntExtra("outputX", picture.getWidth()), intent.getIntExtra("outputY", picture.getHeight()), true));
        } else {
            // Any other action gets no result.
            return;
        }
        System.out.println("answered it with " + image);
        shadowOf(starter).receiveResult(intent, Activity.RESULT_OK, data);
    }

    /** Clicks the listed ids this screen shows, in order, until one it lacks or hides. */
    private void click(Activity activity) {
        while (!clicks.isEmpty()) {
            // getIdentifier gives 0 for a name that is not an id resource, so an unknown name
            // counts as absent instead of failing.
            int id = activity.getResources().getIdentifier(clicks.peek(), "id", activity.getPackageName());
            View view = id == 0 ? null : activity.findViewById(id);
            // The first id this screen lacks or hides stops the clicking and stays at the head of
            // the queue, so the order is kept for later screens.
            if (view == null || !view.isShown()) {
                return;
            }
            System.out.println("click " + clicks.poll());
            view.performClick();
            // The second of looper time also moves the clock read by ClickUtils, which holds back
            // a tap made within a second of the previous one.
            AppHost.idle(1000); // a user taps a second apart
        }
    }

    private static void draw(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out yet has zero size, and a bitmap cannot be created
        // with a zero side.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.jumpDrawablesToCurrentState(); // as a phone shows them once their animations end
        root.draw(new Canvas(bitmap));
        // The file is named by the class alone, so a second screen of the same class overwrites
        // the earlier picture.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
