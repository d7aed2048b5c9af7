package com.allarix.qqslcloudtest.medias;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.utils.TimeUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records a video with the camera's preview on screen; stop returns "path,size" under "result".
 */
public class CustomVoide extends Activity implements View.OnClickListener {
    static final String VIDEO_DIR = "/sdcard/qqsl/video/";

    private Camera camera;
    private MediaRecorder recorder;
    private File file;
    private TextView time;
    private SurfaceView preview;
    private int seconds;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            time.setText(TimeUtils.getTimes(seconds));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        preview = (SurfaceView) findViewById(R.id.preview);
        time = (TextView) findViewById(R.id.time);
        time.setText(TimeUtils.getTimes(0));
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start && recorder == null) {
            new File(VIDEO_DIR).mkdirs();
            file = new File(VIDEO_DIR, System.currentTimeMillis() + ".mp4");
            recorder = new MediaRecorder();
            if (Camera.getNumberOfCameras() > 0) {
                camera = Camera.open();
                camera.unlock();
                recorder.setCamera(camera);
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(file.getPath());
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            try {
                recorder.prepare();
                recorder.start();
                handler.postDelayed(tick, 1000);
            } catch (IOException e) {
                recorder.release();
                recorder = null;
            }
        } else if (v.getId() == R.id.stop && recorder != null) {
            handler.removeCallbacks(tick);
            RecordActivity.finishWith(this, recorder, file);
            if (camera != null) {
                camera.lock();
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
