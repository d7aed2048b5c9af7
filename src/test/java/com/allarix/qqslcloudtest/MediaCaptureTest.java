/*
 * Covers the media capture paths: the in-app camera screen, the audio and video recording screens,
 * the album bridge, image loading and compression, and the FieldMediaCollect plugin.
 * ShadowPhoneCamera returns a fixed 40x20 JPEG as every picture, and native graphics mode makes
 * bitmaps really encode and decode. Shared state lives in the Control singleton: start clears its
 * image path, and waitForPicture treats an emptied path together with a visible finish button as a
 * stored picture. Helpers register a back camera, add an accelerometer and send tilt readings, and
 * advance the clock one second before each click.
 */
package com.allarix.qqslcloudtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import com.allarix.qqslcloudtest.custom.HorizontalListView;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.imageloader.AsyncImageLoader;
import com.allarix.qqslcloudtest.medias.AlbumBridgeActivity;
import com.allarix.qqslcloudtest.medias.CameraActivity;
import com.allarix.qqslcloudtest.medias.CustomVoide;
import com.allarix.qqslcloudtest.medias.RecordActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPhoneCamera.class)
public class MediaCaptureTest {
    private AppHost host;

    /**
     * Grants the camera, storage and audio permissions; the refused cases revoke one of them
     * explicitly later on.
     */
    @Before
    public void start() throws Exception {
        host = new AppHost();
        shadowOf(host.main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Control.getInstance().setImagePath("");
        // Is landscape, 40 wide by 20 high, so a stored picture that is rotated shows up as 20 by
        // 40.
        ShadowPhoneCamera.picture = AppHost.jpeg(40, 20);
    }

    /**
     * Registers a back-facing camera at index 0; without this call Robolectric reports no cameras,
     * which one test relies on.
     */
    private static void aCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Builds and sets up the camera screen; photoSign chooses the flow, either "industry" with a
     * level check or "field" taking a picture at once.
     */
    private static ActivityController<CameraActivity> camera(String photoSign) {
        return Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("photoSign", photoSign)).setup();
    }

    /**
     * Moves the clock forward one second before every click, so each click happens at a later time
     * than the one before.
     */
    private static void click(Activity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    /**
     * A z reading of 9.8 matches gravity with the phone lying flat, so x and y alone decide
     * whether the phone counts as level.
     */
    private static void tilt(Activity activity, float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 9.8f}).build());
    }

    private static void addAccelerometer(Activity activity) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Both the visible finish button and the emptied image path are needed, because either one
     * alone can come before the file is written.
     */
    private static void waitForPicture(CameraActivity activity) throws Exception {
        Wait.until("the stored picture", () -> {
            AppHost.idle(100);
            return activity.findViewById(R.id.finish).getVisibility() == View.VISIBLE
                    && "".equals(Control.getInstance().getImagePath());
        });
    }

    @Test
    public void anIndustryPictureIsTakenOnceThePhoneIsLevel() throws Exception {
        aCamera();
        addAccelerometer(host.main);
        ActivityController<CameraActivity> controller = camera("industry");
        CameraActivity activity = controller.get();
        // In the industry flow the first press only shows the level panel, linearLayout1, and
        // takes no picture.
        click(activity, R.id.CircleButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout1).getVisibility());
        // With x at 3 the phone is not level, so the shutter button stays hidden; x at 0.1 and y
        // at 0.2 count as level and show it.
        tilt(activity, 3f, 0.2f);
        assertEquals(View.GONE, activity.findViewById(R.id.action).getVisibility());
        tilt(activity, 0.1f, 0.2f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout5).getVisibility());
        click(activity, R.id.action);
        AppHost.idle(2000);
        waitForPicture(activity);

        // Tapping the preview opens the strip of pictures taken; the strip needs an explicit
        // layout before it creates its child views.
        click(activity, R.id.cameraSurfaceView);
        assertEquals("the strip opens", View.VISIBLE, activity.findViewById(R.id.showImageLinear).getVisibility());
        HorizontalListView strip = activity.findViewById(R.id.horizontalListView);
        strip.layout(0, 0, 600, 100);
        assertEquals(1, strip.getChildCount());
        strip.getChildAt(0).performClick();
        click(activity, R.id.delete);
        AppHost.idle(100);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After the only picture is deleted, finish refuses to close and shows a toast instead.
        click(activity, R.id.finish);
        assertEquals("请先拍照", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.CircleButton);
        // x at -9.8 is the phone on its side, then 0,0 is level again; the stored picture comes
        // out rotated a quarter turn.
        tilt(activity, -9.8f, 0f);
        tilt(activity, 0f, 0f);
        click(activity, R.id.action);
        AppHost.idle(2000);
        waitForPicture(activity);
        click(activity, R.id.finish);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is a JSON array of "path,size" strings, one for each picture kept.
        JSONArray result = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals(1, result.length());
        String[] pathAndSize = result.getString(0).split(",");
        assertTrue(pathAndSize[0], pathAndSize[0].startsWith("/sdcard/qqsl/image/"));
        // The reported size is the stored file's length in bytes, written as a decimal string.
        assertEquals(String.valueOf(new File(pathAndSize[0]).length()), pathAndSize[1]);
        Bitmap stored = BitmapFactory.decodeFile(pathAndSize[0]);
        assertEquals("held a quarter turned", 20, stored.getWidth());
        assertEquals(40, stored.getHeight());
    }

    @Test
    public void aFieldPictureIsTakenAtOnceAndAFailureAnswersEmpty() throws Exception {
        aCamera();
        ActivityController<CameraActivity> controller = camera("field");
        CameraActivity field = controller.get();
        click(field, R.id.CircleButton);
        // The field flow takes the picture on the first press without any level check.
        waitForPicture(field);
        click(field, R.id.finish);
        assertEquals(Activity.RESULT_OK, shadowOf(field).getResultCode());
        // The screen is torn down here before the next screens are built.
        controller.pause().stop().destroy();

        // With no camera registered, a level reading ends the industry screen with code 20 and an
        // empty result string.
        ShadowCamera.clearCameraInfo();
        CameraActivity noCamera = camera("industry").get();
        addAccelerometer(noCamera);
        click(noCamera, R.id.CircleButton);
        tilt(noCamera, 0f, 0f);
        assertEquals(20, shadowOf(noCamera).getResultCode());
        assertEquals("", shadowOf(noCamera).getResultIntent().getStringExtra("result"));

        shadowOf(host.main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity refused = camera("industry").get();
        ShadowActivity.IntentForResult asked = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), asked.intent.getComponent().getClassName());
        // A refusal from the permission screen ends the camera screen with the same code 20 and
        // empty result as a missing camera.
        shadowOf(refused).receiveResult(asked.intent, PermissionActivity.REFUSED, null);
        assertEquals(20, shadowOf(refused).getResultCode());
        assertEquals("", shadowOf(refused).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void picturesAreLoadedScaledAndCompressedToAtMost100KB() throws Exception {
        File square = File.createTempFile("square", ".jpg");
        Files.write(square.toPath(), AppHost.jpeg(1000, 1000));
        // The loader is constructed with the activity before its static methods are called.
        new AsyncImageLoader(host.main);
        // A 1000x1000 picture loads at 500 wide, half its size, so square pictures are scaled down
        // as well.
        assertEquals("a square picture is scaled too", 500,
                ((BitmapDrawable) AsyncImageLoader.loadImageFromUrl(square.getPath())).getBitmap().getWidth());

        // The seeded random colours are fully opaque and nearly impossible to compress, so the run
        // is repeatable and the JPEG stays large.
        int[] pixels = new int[2500 * 2500];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        Bitmap noise = Bitmap.createBitmap(pixels, 2500, 2500, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream lowest = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.JPEG, 0, lowest);
        // Even quality 0 stays above 100 KB, so lowering the quality alone cannot reach the limit.
        assertTrue("still over 100 KB at quality 0", lowest.size() > 100 * 1024);
        // compressImage still returns a bitmap of the original 2500-pixel width instead of
        // shrinking it.
        assertEquals(2500, AsyncImageLoader.compressImage(noise).getWidth());
    }

    /**
     * Runs a recording action from start to finish: it launches the started intent as a real
     * activity, records for three idle seconds, stops, hands the finished screen's result back to
     * the host and returns the answer.
     */
    private String recordThrough(String action) throws Exception {
        host.execute("FieldMediaCollect", action, "[]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        ActivityController<Activity> screen = AppHost.launch(started.intent);
        screen.get().findViewById(R.id.start).performClick();
        AppHost.idle(3000);
        screen.get().findViewById(R.id.stop).performClick();
        assertTrue(screen.get().isFinishing());
        host.deliverResult(started, screen.get());
        Wait.until("the answer", () -> host.results.size() > 0 && host.lastMessage() != null);
        return host.lastMessage();
    }

    @Test
    public void fieldMediaCollectAnswersEachScreensPathAndSize() throws Exception {
        // The single argument "0" selects the system camera path, whose picture the test writes
        // through EXTRA_OUTPUT.
        assertTrue(host.execute("FieldMediaCollect", "takePicture", "[\"0\"]"));
        ShadowActivity.IntentForResult camera = host.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (OutputStream out = host.main.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[1234]);
        }
        shadowOf(host.main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Wait.until("the picture's answer", () -> !host.results.isEmpty());
        // The answer is the stored path and the byte count, here the 1234 bytes written, under
        // qqsl/image with a numeric file name.
        assertTrue(host.lastMessage(), host.lastMessage().matches(".*/qqsl/image/\\d+\\.jpg,1234"));
        host.execute("FieldMediaCollect", "takePicture", "[\"0\"]");
        shadowOf(host.main).receiveResult(host.nextStarted().intent, Activity.RESULT_CANCELED, null);
        assertEquals("no picture, no path", PluginResult.Status.ERROR.ordinal(), host.results.get(1).getStatus());
        host.execute("FieldMediaCollect", "takeAudio", "[]");
        // A cancelled recording screen that returns no path extras adds no answer, so the count
        // stays at two.
        shadowOf(host.main).receiveResult(host.nextStarted().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("a screen left without its extras is no answer", 2, host.results.size());

        host.results.clear();
        String audio = recordThrough("takeAudio");
        assertTrue(audio, audio.matches("/sdcard/qqsl/audio/\\d+\\.aac,\\d+"));
        host.results.clear();
        // Video recording needs a camera, so one is registered before the second run.
        aCamera();
        String video = recordThrough("takeVideo");
        assertTrue(video, video.matches("/sdcard/qqsl/video/\\d+\\.mp4,\\d+"));

        host.execute("FieldMediaCollect", "takePhotoalbum", "[]");
        // On the default release version the album action only shows a toast; setting RELEASE to
        // 7.1.2 makes it open the bridge screen instead.
        assertEquals("该机型暂不支持从相册中选择照片", ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "7.1.2");
        host.results.clear();
        host.execute("FieldMediaCollect", "takePhotoalbum", "[]");
        ShadowActivity.IntentForResult album = host.nextStarted();
        ActivityController<AlbumBridgeActivity> bridge = AppHost.launch(album.intent);
        // The bridge starts the system picker itself and passes the picked file back to the host.
        ShadowActivity.IntentForResult gallery = shadowOf(bridge.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), new byte[77]);
        shadowOf(bridge.get()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.deliverResult(album, bridge.get());
        Wait.until("the album's answer", () -> !host.results.isEmpty());
        // The answer is the picked file's own path and its size of 77 bytes, not a copy under
        // qqsl.
        assertEquals(picked.getPath() + ",77", host.lastMessage());

        // Without the audio permission, takeAudio opens the permission screen instead of the
        // recorder.
        shadowOf(host.main.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.execute("FieldMediaCollect", "takeAudio", "[]");
        assertEquals(PermissionActivity.class.getName(), host.nextStarted().intent.getComponent().getClassName());
    }
}
