/*
 * Turns the audio recorder into a video recorder by overriding its hooks. layout picks a screen
 * with a preview surface, output names an .mp4 file, and configure attaches the camera and sets
 * the sources and encoders. stopped then hands the camera back. RecordActivity calls configure
 * before it sets the output file, and calls stopped after the recorder is released.
 */
package com.allarix.qqslcloudtest.medias;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;

import com.allarix.qqslcloudtest.R;

import java.io.File;

/**
 * Records a video with the camera's preview on screen; stop returns "path,size" under "result".
 */
public class CustomVoide extends RecordActivity {
    private Camera camera;

    @Override
    protected int layout() {
        return R.layout.activity_video;
    }

    @Override
    protected File output() {
        File dir = new File("/sdcard/qqsl/video/");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".mp4");
    }

    @Override
    protected void configure(MediaRecorder recorder) {
        // With no camera on the device, camera stays null and stopped skips the release.
        if (Camera.getNumberOfCameras() > 0) {
            camera = Camera.open();
            // unlock lets MediaRecorder take the camera over, so stopped must lock it again before
            // releasing it.
            camera.unlock();
            recorder.setCamera(camera);
        }
        // MediaRecorder needs its sources before the output format and the encoders after it, and
        // this order keeps to that.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview)).getHolder().getSurface());
    }

    @Override
    protected void stopped() {
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }
}
