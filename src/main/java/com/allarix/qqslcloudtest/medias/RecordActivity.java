/*
 * Records into a new file and returns "path,size" to its caller; subclasses can swap the layout,
 * the output file and the recorder setup. On start, onClick names the file through output, builds
 * a MediaRecorder through configure and starts it along with a one-second tick. On stop, it stops
 * and releases the recorder, calls stopped, measures the file and finishes. A null recorder means
 * idle, so start and stop each act only in the matching state.
 */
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
    private MediaRecorder recorder;
    private File file;
    private TextView time;
    /**
     * Counted once per tick rather than read from a clock.
     */
    private int seconds;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every second until it is removed, adding one to seconds each time.
     */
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
        setContentView(layout());
        // Every layout a subclass returns must contain time, start and stop views, or these
        // lookups yield null and the calls on them fail.
        time = (TextView) findViewById(R.id.time);
        time.setText(TimeUtils.getTimes(0));
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
    }

    protected int layout() {
        return R.layout.activity_record;
    }

    /** The new recording's file. */
    protected File output() {
        File dir = new File("/sdcard/qqsl/audio/");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".aac");
    }

    /** Sources and formats, before the output file is set. */
    protected void configure(MediaRecorder recorder) {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    /** Called once the recording has stopped. */
    protected void stopped() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start && recorder == null) {
            file = output();
            recorder = new MediaRecorder();
            configure(recorder);
            // Set after configure, because MediaRecorder needs its output format before an output
            // file.
            recorder.setOutputFile(file.getPath());
            try {
                recorder.prepare();
                recorder.start();
                // The first tick comes one second after start, so the display goes 0, 1, 2 in step
                // with the recording.
                handler.postDelayed(tick, 1000);
            } catch (IOException e) {
                // A failed prepare frees the recorder and resets it to null, so start can be
                // pressed again and names a new file.
                recorder.release();
                recorder = null;
            }
        } else if (v.getId() == R.id.stop && recorder != null) {
            // The tick is removed first, so the counter stops with the recording.
            handler.removeCallbacks(tick);
            recorder.stop();
            recorder.release();
            // stopped runs after release, so a subclass can give back what the recorder was using,
            // such as CustomVoide's camera.
            stopped();
            // If the size cannot be read, the result still goes back with size 0.
            long size = 0;
            try {
                size = SizeUtils.getFileSizes(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setResult(RESULT_OK, new Intent().putExtra("result", file.getPath() + "," + size));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tick when the activity is closed in mid-recording, so it no longer updates a
        // finished screen.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
