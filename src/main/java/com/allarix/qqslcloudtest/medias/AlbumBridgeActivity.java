/*
 * Has no screen; it launches the system image picker and hands the chosen picture's file back to
 * its caller. onCreate starts the pick, and onActivityResult turns the returned Uri into a File
 * through fileOf, then puts path and size under "result". Every path through onActivityResult ends
 * in finish, so a cancelled or failed pick returns to the caller with no data.
 */
package com.allarix.qqslcloudtest.medias;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.allarix.qqslcloudtest.utils.SizeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * No screen of its own: asks the gallery for a picture and returns its file as "path,size" under
 * "result". A picture that is no file of its own is first copied under /sdcard/qqsl/image/.
 */
public class AlbumBridgeActivity extends Activity {
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pick starts only on a fresh start. After a recreation the request is already under
        // way, and its answer still arrives in onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                File file = fileOf(data.getData());
                // A 20480-byte file at /sdcard/qqsl/image/123.jpg gives
                // "/sdcard/qqsl/image/123.jpg,20480". If copying or sizing throws, the exception
                // is only printed and no result is set, so the caller sees RESULT_CANCELED.
                setResult(RESULT_OK, new Intent().putExtra("result", file.getPath() + "," + SizeUtils.getFileSizes(file)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    private File fileOf(Uri uri) throws Exception {
        // A file: Uri already names a path and is used as is. Any other scheme is read through the
        // ContentResolver and copied into a new file.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File dir = new File("/sdcard/qqsl/image/");
        dir.mkdirs();
        // The copy is named by the current time in milliseconds and always gets a .jpg suffix,
        // whatever the picture's format.
        File copy = new File(dir, System.currentTimeMillis() + ".jpg");
        // try-with-resources closes both streams even when a read fails; the exception then
        // reaches onActivityResult.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }
}
