/*
 * Shows a live camera preview on a SurfaceView and turns shots into stored files. The camera
 * handle is one static field shared by every instance. It is opened when a view attaches and none
 * is held, and it is stopped and released when any view detaches. The preview starts on
 * surfaceCreated and stops on surfaceDestroyed. takePicture hands the JPEG bytes to a background
 * thread that rotates, compresses and writes them, then publishes the file's path through Control.
 */
package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.imageloader.AsyncImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera's preview. The open camera is held for the whole app, so any instance can focus it;
 * a picture is turned by the given degrees, made small and stored under /sdcard/qqsl/image/, and
 * its path handed to Control, where CameraActivity picks it up.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String IMAGE_DIR = "/sdcard/qqsl/image/";
    /**
     * Static, so one opened camera outlives a single view and serves them all. Null means none is
     * open or opening failed.
     */
    private static Camera camera;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** The open camera, null when it could not be opened. */
    public Camera getCamera() {
        return camera;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Opens only when none is held and the device reports a camera. Camera.open throws
        // RuntimeException when the camera is busy or unavailable; that leaves the field null, and
        // every later call here becomes a no-op.
        if (camera == null && Camera.getNumberOfCameras() > 0) {
            try {
                camera = Camera.open();
            } catch (RuntimeException unavailable) {
                camera = null;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (camera != null) {
            // The preview stops before release. Nulling the field lets the next attach open the
            // camera afresh.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // The preview needs the surface, so it can start only here, once the surface
                // exists, not at attach time.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Focuses the open camera. */
    public void initView() {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    public void takePicture(final int degrees) {
        if (camera == null) {
            return;
        }
        // The shutter and raw callbacks are null; only the JPEG callback is given.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera taken) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The path is set only after store returns, so Control gets the new path
                        // no sooner than the file is written.
                        Control.getInstance().setImagePath(store(data, degrees));
                    }
                }).start();
                // The platform stops the preview after a capture. Restarting it here lets shooting
                // go on while the file is written in the background.
                taken.startPreview();
            }
        });
    }

    /** Stores the camera's JPEG turned by the degrees. */
    private static String store(byte[] data, int degrees) {
        // If the directory cannot be made, opening the stream throws IOException. It is printed,
        // and the path is returned anyway.
        new File(IMAGE_DIR).mkdirs();
        // Named by the current milliseconds, so names sort in the order the shots were stored.
        File file = new File(IMAGE_DIR, System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The rotation matrix turns the whole frame, and filter true smooths the turned
            // pixels. For 90 degrees, a 4000x3000 picture becomes 3000x4000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Writes the bitmap that compressImage returns as a quality-90 JPEG.
            AsyncImageLoader.compressImage(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getPath();
    }
}
