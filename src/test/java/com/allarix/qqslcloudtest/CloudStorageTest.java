/*
 * Exercises the app's cloud-storage features under Robolectric against a local object-store
 * server: listing media, uploading avatars and field files, and downloading the app package and
 * speech files. Plugin actions go through AppHost.execute, and their answers are read back from
 * host.results. Activities the app starts are taken from host.nextStarted and answered with
 * receiveResult, while the upload screen and the two services are built directly. Server contents
 * persist from step to step within a test, and the tests close or replace the server partway
 * through so that the failure branch answers too.
 */
package com.allarix.qqslcloudtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.service.DownloadTTsService;
import com.allarix.qqslcloudtest.service.UpdateService;
import com.allarix.qqslcloudtest.submitmedia.SubmitFiledMeida;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import standin.OssServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    /**
     * Supplies the server's storage root, named "oss", and files the tests hand to the app as
     * picked pictures.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OssServer oss;
    private AppHost host;

    /**
     * A fresh server and AppHost are built for each test; passing port 0 lets the system choose a
     * free port, and the server is created with the bucket "qqsl".
     */
    @Before
    public void start() throws Exception {
        oss = new OssServer(0, tmp.newFolder("oss"), "qqsl");
        oss.useAsProxy();
        host = new AppHost();
        // Storage and camera are granted up front, so only the steps that call denyPermissions
        // reach the permission screen.
        shadowOf(host.main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Closes the server and clears the https proxy system properties so they do not outlive this
     * test.
     */
    @After
    public void stop() {
        oss.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void fieldMediasListsTheNamesDirectlyUnderThePrefix() throws Exception {
        // Only a.jpg and b.mp4 sit directly under the folder project/1: sub/c.jpg is one level
        // deeper, and project/12/d.jpg shares the text prefix "project/1" but lies in a different
        // folder.
        for (String key : new String[]{"project/1/a.jpg", "project/1/b.mp4", "project/1/sub/c.jpg", "project/12/d.jpg"}) {
            oss.put("qqsl", key, new byte[]{1});
        }
        // The arguments are a JSON array holding one inner array of bucket and prefix; the answer
        // lists bare file names, not full keys.
        assertTrue(host.execute("FieldMedias", "fieldMedias", "[[\"qqsl\",\"project/1\"]]"));
        assertEquals("[\"a.jpg\",\"b.mp4\"]", host.lastMessage());
        host.execute("FieldMedias", "fieldMedias", "[[\"nobucket\",\"project/1\"]]");
        // getStatus returns an int, so it is compared with the enum's ordinal; index 1 is the
        // second answer, the one given to the unknown bucket.
        assertEquals("a missing bucket is answered as an error", PluginResult.Status.ERROR.ordinal(), host.results.get(1).getStatus());
    }

    @Test
    public void anAvatarIsTakenCroppedStoredAndAnswered() throws Exception {
        // The arguments are an id and a role, and the upload lands under role/id/avatar.jpg, here
        // admin/u7/avatar.jpg.
        assertTrue(host.execute("UserAvatars", "takingPictures", "[[\"u7\",\"admin\"]]"));
        ShadowActivity.IntentForResult camera = host.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.allarix.qqslcloudtest.fileprovider/external/temp_photo.jpg", output.toString());
        // The camera writes nothing under Robolectric, so the test writes a small JPEG to the
        // provider URI named in EXTRA_OUTPUT, just as a camera app would.
        try (OutputStream out = host.main.getContentResolver().openOutputStream(output)) {
            out.write(AppHost.jpeg(8, 8));
        }
        // The result carries null data, so the app must read the picture from the URI it handed
        // out rather than from the returned intent.
        shadowOf(host.main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = host.nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(output, crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        // The crop screen's picture is returned as a Bitmap in the "data" extra, and that bitmap
        // is what gets uploaded.
        shadowOf(host.main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The upload and its answer arrive off the main thread, so the check polls instead of
        // asserting at once.
        Wait.until("the answer", () -> !host.results.isEmpty());
        assertTrue(host.lastMessage().startsWith("data:img/jpg;base64,"));
        assertNotNull(BitmapFactory.decodeByteArray(oss.object("qqsl", "admin/u7/avatar.jpg"), 0, oss.object("qqsl", "admin/u7/avatar.jpg").length));
        assertFalse("the camera's file is removed", new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg").exists());

        // With the server closed, the same flow ends in an error answer, which becomes the second
        // entry in results.
        oss.close();
        host.execute("UserAvatars", "takingPictures", "[[\"u7\",\"admin\"]]");
        camera = host.nextStarted();
        try (OutputStream out = host.main.getContentResolver().openOutputStream(output)) {
            out.write(AppHost.jpeg(8, 8));
        }
        shadowOf(host.main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(host.main).receiveResult(host.nextStarted().intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        Wait.until("the failed upload's answer", () -> host.results.size() == 2);
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(1).getStatus());

        // The album path uses ACTION_PICK and then crops the picked URI itself rather than a
        // temporary camera file.
        host.execute("UserAvatars", "photoAlbum", "[[\"u8\",\"user\"]]");
        ShadowActivity.IntentForResult gallery = host.nextStarted();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = tmp.newFile("picked.jpg");
        Files.write(picked.toPath(), AppHost.jpeg(8, 8));
        shadowOf(host.main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult pickedCrop = host.nextStarted();
        assertEquals(Uri.fromFile(picked), pickedCrop.intent.getData());
        // A crop result without the "data" extra adds no answer, so the count stays at the two
        // from above.
        shadowOf(host.main).receiveResult(pickedCrop.intent, Activity.RESULT_OK, new Intent());
        assertEquals("a crop without a picture uploads nothing", 2, host.results.size());

        // With the camera refused, the call opens the permission screen instead of the camera.
        shadowOf(host.main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.execute("UserAvatars", "takingPictures", "[[\"u9\",\"user\"]]");
        assertEquals(PermissionActivity.class.getName(), host.nextStarted().intent.getComponent().getClassName());
    }

    /**
     * Builds the upload screen's intent: fileList is the JSON of files, uploadCount is the batch
     * number, and fileSign selects the key layout, either "field" or "industry".
     */
    private Intent submit(String fileList, String uploadCount, String fileSign) {
        return new Intent(host.main, SubmitFiledMeida.class).putExtra("fileList", fileList)
                .putExtra("uploadCount", uploadCount).putExtra("fileSign", fileSign);
    }

    @Test
    public void theUploadScreenUploadsWhatIsLeftUnderItsKeysAndAnswersTheNames() throws Exception {
        // The device id becomes one segment of every field upload key.
        TelephonyManager tm = (TelephonyManager) host.main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("8680001");
        File photo = tmp.newFile("a.jpg");
        Files.write(photo.toPath(), new byte[3000]);
        // The list uses single-quoted JSON. The end value marks progress: a.jpg has 0 and is
        // uploaded, while done.jpg has 100, counts as already sent, and its missing path is never
        // read.
        String files = "[{'name':'a.jpg','fullPath':'file:" + photo.getPath() + "','sign':'field','end':0,'start':'p1','lastModifiedDate':'20261213'},"
                + "{'name':'done.jpg','fullPath':'file:/nowhere/done.jpg','sign':'field','end':100,'start':'p1','lastModifiedDate':'20261212'}]";
        ActivityController<SubmitFiledMeida> field = Robolectric.buildActivity(SubmitFiledMeida.class, submit(files, "2", "field")).setup();
        // Both entries are counted in the header, even though only one of them is uploaded.
        assertEquals("第2批：共有媒体文件2个，", ((TextView) field.get().findViewById(R.id.mediaAllNumber)).getText().toString());
        Wait.until("the upload", () -> {
            AppHost.idle(50);
            return field.get().isFinishing();
        });
        // The screen finishes with result code 20 rather than RESULT_OK, and lists the newly
        // uploaded names in the "sign" extra.
        assertEquals(20, shadowOf(field.get()).getResultCode());
        assertEquals("[\"a.jpg\"]", shadowOf(field.get()).getResultIntent().getStringExtra("sign"));
        // A field key is project/start/uploadCount/21/21B/21B1/deviceId/lastModifiedDate/name,
        // built here from start p1, batch 2 and the device id set above.
        assertEquals(3000, oss.object("qqsl", "project/p1/2/21/21B/21B1/8680001/20261213/a.jpg").length);
        assertEquals(100, field.get().fileList.get(0).getEnd());
        // After upload, end becomes 100 and 3000 bytes shows as 2KB out of 2KB, which matches
        // dividing by 1024 and dropping the remainder.
        assertEquals("2KB/2KB", field.get().fileList.get(0).getSize());

        // The list string is reused, so a.jpg starts at end 0 again; an industry key leaves out
        // the batch, the fixed segments and the device id.
        ActivityController<SubmitFiledMeida> industry = Robolectric.buildActivity(SubmitFiledMeida.class, submit(files, "", "industry")).setup();
        Wait.until("the upload", () -> {
            AppHost.idle(50);
            return industry.get().isFinishing();
        });
        assertNotNull(oss.object("qqsl", "project/p1/20261213/a.jpg"));

        // The list is rebuilt without the a.jpg entry, so only the finished done.jpg remains.
        ActivityController<SubmitFiledMeida> allDone = Robolectric.buildActivity(SubmitFiledMeida.class,
                submit(files.substring(0, files.indexOf("{'name':'a.jpg'")) + files.substring(files.indexOf("{'name':'done.jpg'")), "3", "field")).setup();
        // With nothing left to send, the screen finishes during setup and answers an empty list.
        assertTrue("nothing left to upload", allDone.get().isFinishing());
        assertEquals("[]", shadowOf(allDone.get()).getResultIntent().getStringExtra("sign"));

        oss.close();
        // The new server has only the bucket "other", so every upload to "qqsl" fails.
        oss = new OssServer(0, tmp.newFolder("other"), "other");
        oss.useAsProxy();
        ActivityController<SubmitFiledMeida> failed = Robolectric.buildActivity(SubmitFiledMeida.class, submit(files, "4", "field")).setup();
        Wait.until("the failed upload", () -> {
            AppHost.idle(50);
            return failed.get().isFinishing();
        });
        assertEquals("a failed file is not returned as submitted", "[]", shadowOf(failed.get()).getResultIntent().getStringExtra("sign"));

    }

    @Test
    public void theAppPackageAndTheSpeechFilesAreDownloaded() throws Exception {
        // The last byte is set so that a truncated or all-zero file fails the byte comparison.
        byte[] apk = new byte[5000];
        apk[4999] = 7;
        oss.put("qqsl", "水利云测.apk", apk);
        oss.put("qqsl", "tts/bd_etts_text.dat", new byte[]{1, 2});
        oss.put("qqsl", "tts/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat", new byte[]{3});
        // Removes any package left by an earlier run so that the comparison sees only this
        // download.
        new File("/sdcard/update/qqslCloudtest.apk").delete();
        // The downloading flag is set before the service starts, as a caller would; the service
        // clears it when it ends, which is what the wait polls for.
        Control.getInstance().setDownLoadingAPK(true);
        UpdateService update = Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1).get();
        Wait.until("the download", () -> {
            AppHost.idle(50);
            return !Control.getInstance().isDownLoadingAPK();
        });
        assertArrayEquals(apk, Files.readAllBytes(new File("/sdcard/update/qqslCloudtest.apk").toPath()));
        // On success the service opens the package installer through the application context and
        // posts exactly one notification.
        Intent installer = shadowOf(host.main.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        NotificationManager notifications = (NotificationManager) host.main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(update).isStoppedBySelf());

        // The speech files and their folder are removed so the service must create the folder and
        // fetch both files again.
        File text = new File("/sdcard/baiduTTS/bd_etts_text.dat");
        text.delete();
        new File("/sdcard/baiduTTS/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat").delete();
        new File("/sdcard/baiduTTS").delete();
        Robolectric.buildService(DownloadTTsService.class, new Intent()).create().startCommand(0, 1);
        // The expected lengths, 2 and 1, are the sizes of the two stored objects.
        Wait.until("the speech files", () -> text.length() == 2
                && new File("/sdcard/baiduTTS/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat").length() == 1);

        // Deleting the object file from the server's storage root leaves the service nothing to
        // download.
        new File(new File(tmp.getRoot(), "oss/qqsl"), "水利云测.apk").delete();
        new File("/sdcard/update/qqslCloudtest.apk").delete();
        Control.getInstance().setDownLoadingAPK(true);
        UpdateService failed = Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1).get();
        // The flag is cleared on failure as well, so callers never wait on it forever.
        Wait.until("the failed download's end", () -> !Control.getInstance().isDownLoadingAPK());
        assertTrue(shadowOf(failed).isStoppedBySelf());
        // A failed download leaves no package file behind.
        assertFalse(new File("/sdcard/update/qqslCloudtest.apk").exists());
    }
}
