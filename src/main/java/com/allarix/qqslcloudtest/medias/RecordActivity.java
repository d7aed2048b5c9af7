package com.allarix.qqslcloudtest.medias;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.utils.SizeUtils;
import com.allarix.qqslcloudtest.utils.TimeUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records audio from the microphone, showing the time it has run; stop returns "path,size" under
 * "result".
 */
public class RecordActivity extends Activity implements View.OnClickListener {
    static final String AUDIO_DIR = "/sdcard/qqsl/audio/";

    private MediaRecorder recorder;
    private File file;
    private TextView time;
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
        setContentView(R.layout.activity_record);
        time = (TextView) findViewById(R.id.time);
        time.setText(TimeUtils.getTimes(0));
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start && recorder == null) {
            new File(AUDIO_DIR).mkdirs();
            file = new File(AUDIO_DIR, System.currentTimeMillis() + ".aac");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            try {
                recorder.prepare();
                recorder.start();
                handler.postDelayed(tick, 1000);
            } catch (IOException e) {
                recorder.release();
                recorder = null;
            }
        } else if (v.getId() == R.id.stop && recorder != null) {
            finishWith(this, recorder, file);
            handler.removeCallbacks(tick);
        }
    }

    /** Stops the recorder and returns the file as "path,size". */
    static void finishWith(Activity activity, MediaRecorder recorder, File file) {
        recorder.stop();
        recorder.release();
        long size = 0;
        try {
            size = SizeUtils.getFileSizes(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.setResult(RESULT_OK, new Intent().putExtra("result", file.getPath() + "," + size));
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
