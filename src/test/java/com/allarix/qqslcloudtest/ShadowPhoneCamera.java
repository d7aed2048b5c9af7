package com.allarix.qqslcloudtest;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera for AppRun and the camera tests: Robolectric's camera, whose JPEG pictures are
 * the bytes set here instead of empty frames.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    /** The JPEG file every picture is. */
    public static byte[] picture;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Passes null for the JPEG callback so Robolectric's empty frame is never delivered; the
        // bytes set here go instead.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            // Every picture is the same array, or null if none was set.
            jpeg.onPictureTaken(picture, camera);
        }
    }
}
