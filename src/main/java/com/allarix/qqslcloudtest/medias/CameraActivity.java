/*
 * Runs a full-screen camera screen that takes photos, keeps their file paths in a thumbnail strip
 * where they can be marked and deleted, and returns the paths with their file sizes as a JSON
 * list. The intent extra "photoSign" picks the flow: with "field" the round button shoots at once,
 * while with "industry" it starts the accelerometer, and a second button appears only when the
 * device is held level. After a shot, a Timer task polls the image path held by Control every 100
 * ms and posts messages to the main-thread handler, which updates the lists and the views.
 * imageList and deleteList are parallel lists that must stay the same length, and trueList holds
 * one entry per marked thumbnail. An orientation listener keeps mOrientation rounded to a quarter
 * turn, and each takePicture call receives that value.
 */
package com.allarix.qqslcloudtest.medias;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.custom.CameraSurfaceView;
import com.allarix.qqslcloudtest.custom.CircleButton;
import com.allarix.qqslcloudtest.custom.CircleView;
import com.allarix.qqslcloudtest.custom.ColorfulRingProgressView;
import com.allarix.qqslcloudtest.custom.EduSohoIconView;
import com.allarix.qqslcloudtest.custom.HorizontalListView;
import com.allarix.qqslcloudtest.custom.HorizontalListViewAdapter;
import com.allarix.qqslcloudtest.dynamicpermissions.CheckPermission;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.utils.ClickUtils;
import com.allarix.qqslcloudtest.utils.ShowToast;
import com.allarix.qqslcloudtest.utils.SizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述 ：Android调用摄像头拍摄图片
 *
 */
public class CameraActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private CircleButton button;//拍摄照片
    private CircleView finishTextview;//完成按钮
    private TextView angleMessage;//角度label
    private TextView angle;//角度显示
    private ImageView focusImageView;  //表示聚焦图片
    private TextView photoMessage;//提示信息
    private TextView actionMessage;//提示信息
    private TextView takeMessage;//提示信息
    private TextView deleteMessage;//提示信息
    private CircleButton action;//角度合适时的拍摄按钮
    private LinearLayout showImageLinear;//图片缩略的水平布局
    private ColorfulRingProgressView colorfulRingProgressView;
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;
    private LinearLayout linearLayout3;
    private LinearLayout linearLayout4;
    private LinearLayout linearLayout5;
    private LinearLayout linearLayout6;
    private LinearLayout linearLayout7;
    private LinearLayout linearLayout8;
    private SensorManager sensorManager;
    private CheckPermission checkPermission;
    /**
     * Alternates between 0 and 1 on each spark tick, to choose red or yellow for the four guide
     * frames.
     */
    private int clo;
    private LinearLayout delete;
    private EduSohoIconView edit;
    /**
     * Parallel to imageList: entry i is true while thumbnail i is marked for deletion.
     */
    private List<Boolean> deleteList;
    private HorizontalListView horizontalListView;
    private HorizontalListViewAdapter horizontalListViewAdapter;
    private MySensorEventListener mySensorEventListener;
    private ObjectAnimator anim;
    /**
     * Raw accelerometer X reading from the latest sensor event; the angle text is derived from it.
     */
    private float x;
    private float y;
    /**
     * Read once from the intent; the code checks it against "field" and "industry", and the calls
     * to equals assume it is set.
     */
    private String photoSign;
    /**
     * Poll timer created for each shot; a new shot replaces the reference, and MyTask cancels
     * whatever timer this field holds.
     */
    private Timer timer;//定时器
    private Timer sparkTimer;
    private CameraSurfaceView mCameraSurfaceView;
    /**
     * Checked on every onResume and passed to PermissionActivity when a request is needed.
     */
    static final String[] PERMISSION = new String[]{//这个是权限数组，创建时候根据需要申请的权限来建立
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Matched in onActivityResult to recognise the permission screen's answer.
     */
    private static final int REQUEST_CODE = 0;
    /** Each shutter sound's player is released once it has played. */
    private static final MediaPlayer.OnCompletionListener RELEASE_PLAYER = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };
    private AlertDialog.Builder builder;
    private boolean builderShow = true;
    /**
     * Applies UI changes on the main thread: 0 refreshes the album hint, 1 hides the guide frames
     * and the ring, 2 adds a finished photo, 3 marks compression in progress, 4 and 5 set the
     * delete label, 6 applies a deletion, 7 hides the capture controls.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Sent after a surface tap has already toggled the album, so the hint text matches the
            // visibility that was just set.
            if (msg.what == 0) {
                switch (showImageLinear.getVisibility()) {
                    case LinearLayout.GONE:
                        photoMessage.setText("轻触屏幕查看相册");
                        break;
                    case LinearLayout.VISIBLE:
                        photoMessage.setText("轻触屏幕关闭相册");
                        break;
                }
                horizontalListViewAdapter.notifyDataSetChanged();
            } else if (msg.what == 1) {
                // Sent 2 s after the level shot, when the ring animation has finished.
                linearLayout1.setVisibility(View.GONE);
                linearLayout2.setVisibility(View.GONE);
                linearLayout3.setVisibility(View.GONE);
                linearLayout4.setVisibility(View.GONE);
                linearLayout5.setVisibility(View.GONE);
                linearLayout6.setVisibility(View.GONE);
                linearLayout7.setVisibility(View.GONE);
                linearLayout8.setVisibility(View.GONE);
                colorfulRingProgressView.setVisibility(View.GONE);
            } else if (msg.what == 2) {
                // The lists are changed here, on the main thread that draws and deletes them;
                // deleteList gets its entry before imageList so the two stay the same length.
                deleteList.add(false);
                imageList.add((String) msg.obj);
                // In "field" mode the hint is hidden and the edit icon is shown, which lets the
                // user open the album.
                if (photoSign.equals("field")) {
                    photoMessage.setVisibility(View.GONE);
                    edit.setVisibility(View.VISIBLE);
                } else {
                    photoMessage.setText("轻触屏幕查看相册");
                }
                button.setVisibility(View.VISIBLE);
                takeMessage.setVisibility(View.VISIBLE);
                if (photoSign.equals("field")) {
                    takeMessage.setText("轻触按钮再次拍照");
                } else {
                    takeMessage.setText("轻触按钮再次拾取照片");
                }

                // Clearing the flag re-enables the button, surface and finish clicks that were
                // blocked while waiting.
                albumFlag = false;
                finishTextview.setVisibility(View.VISIBLE);
                System.out.println("文件列表" + imageList.toString());
                horizontalListViewAdapter.notifyDataSetChanged();
                // Resetting the shared path to "" makes the next MyTask run treat the following
                // picture as not ready yet.
                Control.getInstance().setImagePath("");

            } else if (msg.what == 3) {
                // Sent on each 100 ms poll while the path is still empty; albumFlag then makes
                // every click handler show the "compressing" toast instead.
                albumFlag = true;
                photoMessage.setText("正在压缩图片，请稍后...");
                finishTextview.setVisibility(View.GONE);
            } else if (msg.what == 4) {
                deleteMessage.setText("删除");
            } else if (msg.what == 5) {
                deleteMessage.setText("请选择要删除的照片");
            } else if (msg.what == 6) {
                // A new adapter is built because the delete branch replaced imageList and
                // deleteList with new list objects.
                horizontalListViewAdapter = new HorizontalListViewAdapter(CameraActivity.this, imageList, deleteList);
                horizontalListView.setAdapter(horizontalListViewAdapter);
                // With no photos left the screen goes back to the capture controls; otherwise the
                // album stays open for further deletions.
                if (imageList.size() == 0) {
                    button.setVisibility(View.VISIBLE);
                    showImageLinear.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    finishTextview.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                    showImageLinear.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                    finishTextview.setVisibility(View.GONE);
                }
                if (photoSign.equals("field")) {
                    photoMessage.setVisibility(View.GONE);
                }
                deleteMessage.setText("请选择要删除的照片");
                ShowToast.showToast(CameraActivity.this, "删除成功", 500);
                // No marks remain after a deletion, so the mark count is reset too.
                trueList.clear();
            } else if (msg.what == 7) {
                button.setVisibility(View.GONE);
                finishTextview.setVisibility(View.GONE);
                takeMessage.setVisibility(View.GONE);
            } else if (msg.what == 8) {
                MediaPlayer mMediaPlayer = MediaPlayer.create(CameraActivity.this, R.raw.music);
                mMediaPlayer.setOnCompletionListener(RELEASE_PLAYER);
                mMediaPlayer.start();
            }
        }
    };
    /**
     * True from the first empty poll until the picture path arrives.
     */
    private boolean albumFlag = false;
    private List<String> imageList;
    /**
     * Always 0, 90, 180 or 270, as computed by AlbumOrientationEventListener.
     */
    private int mOrientation;//图片拍摄角度
    /**
     * Rebuilt on each thumbnail tap with one entry per marked item; delete does nothing but show a
     * toast while it is empty.
     */
    private List<Boolean> trueList = new ArrayList<>();
    /**
     * Set when the round button is pressed and cleared after a shot; in "industry" mode, a surface
     * tap while it is true shows the focus indicator instead of toggling the album.
     */
    private boolean focusSign = false;
    private AlbumOrientationEventListener mAlbumOrientationEventListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        //接收参数
        photoSign = getIntent().getStringExtra("photoSign");
        System.out.println("外业内业标示位" + photoSign);

        // The lists must exist before the adapter is built on them below.
        imageList = new ArrayList<>();
        deleteList = new ArrayList<>();

        mCameraSurfaceView = (CameraSurfaceView) findViewById(R.id.cameraSurfaceView);
        mCameraSurfaceView.setOnClickListener(this);
        colorfulRingProgressView = (ColorfulRingProgressView) findViewById(R.id.project_schedul_crpv);
        colorfulRingProgressView.setVisibility(View.GONE);
        // The percent is set to 100 first so that the animator below runs from 0 to 100.
        colorfulRingProgressView.setPercent(100);

        // Over 2000 ms with a linear interpolator, this matches the 2000 ms delay after the level
        // shot.
        anim = ObjectAnimator.ofFloat(colorfulRingProgressView, "percent", 0, colorfulRingProgressView.getPercent());
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(2000);

        angle = (TextView) findViewById(R.id.angle);
        angleMessage = (TextView) findViewById(R.id.angleMessage);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener is only registered once the round button is pressed in "industry" mode.
        mySensorEventListener = new MySensorEventListener();

        linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
        linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
        linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
        linearLayout4 = (LinearLayout) findViewById(R.id.linearLayout4);
        linearLayout5 = (LinearLayout) findViewById(R.id.linearLayout5);
        linearLayout6 = (LinearLayout) findViewById(R.id.linearLayout6);
        linearLayout7 = (LinearLayout) findViewById(R.id.linearLayout7);
        linearLayout8 = (LinearLayout) findViewById(R.id.linearLayout8);

        focusImageView = (ImageView) findViewById(R.id.focusImageView);
        action = (CircleButton) findViewById(R.id.action);
        action.setOnClickListener(this);
        actionMessage = (TextView) findViewById(R.id.actionMessage);

        // The frames must be looked up before this call, since the blink timer first fires after 1
        // ms and touches linearLayout1 to 4.
        spark();
        checkPermission = new CheckPermission(this);

        button = (CircleButton) findViewById(R.id.CircleButton);
        finishTextview = (CircleView) findViewById(R.id.finish);
        photoMessage = (TextView) findViewById(R.id.photoMessage);
        takeMessage = (TextView) findViewById(R.id.takeMessage);
        showImageLinear = (LinearLayout) findViewById(R.id.showImageLinear);
        deleteMessage = (TextView) findViewById(R.id.deleteMessage);
        delete = (LinearLayout) findViewById(R.id.delete);
        edit = (EduSohoIconView) findViewById(R.id.edit);
        edit.setOnClickListener(this);
        delete.setOnClickListener(this);
        button.setOnClickListener(this);
        finishTextview.setOnClickListener(this);

        horizontalListView = (HorizontalListView) findViewById(R.id.horizontalListView);
        horizontalListViewAdapter = new HorizontalListViewAdapter(CameraActivity.this, imageList, deleteList);
        horizontalListView.setAdapter(horizontalListViewAdapter);
        // Tapping a thumbnail toggles its mark, then counts all marks into trueList, sending
        // message 4 for each marked item or message 5 if none are marked.
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared first so trueList reflects only the marks that exist after this tap.
                trueList.clear();
                if (deleteList.get(position)) {
                    deleteList.set(position, false);
                } else {
                    deleteList.set(position, true);
                }
                horizontalListViewAdapter.setSelectIndex(position);
                horizontalListViewAdapter.notifyDataSetChanged();
                // For example, marks [true, false, true] give trueList two entries and send
                // message 4 twice.
                for (int i = 0; i < deleteList.size(); i++) {
                    if (deleteList.get(i)) {
                        Message message = Message.obtain();
                        message.what = 4;
                        handler.sendMessage(message);
                        trueList.add(true);
                    }
                }
                if (trueList.size() == 0) {
                    Message message = Message.obtain();
                    message.what = 5;
                    handler.sendMessage(message);
                }
            }
        });

        // In "field" mode the album hint starts hidden; otherwise the shutter hint is changed to
        // the picking wording.
        if (photoSign.equals("field")) {
            photoMessage.setVisibility(View.GONE);
        } else {
            takeMessage.setText("轻触按钮拾取照片");
        }

        // Enabled only when the device can report orientation; onDestroy disables it.
        mAlbumOrientationEventListener = new AlbumOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        if (mAlbumOrientationEventListener.canDetectOrientation()) {
            mAlbumOrientationEventListener.enable();
        } else {
            Log.d("chengcj1", "Can't Detect Orientation");
        }
    }

    /**
     * @instructions:一个控件的闪烁
     */
    public void spark() {
        // The red and yellow blinking every 300 ms runs until the screen is destroyed.
        sparkTimer = new Timer();
        // The first tick runs after 1 ms, then every 300 ms, so each colour lasts 300 ms.
        sparkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //需要在UI线程中去执行动画
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Switches the four top frames between red and yellow on alternate ticks.
                        if (clo == 0) {
                            clo = 1;
                            linearLayout1.setBackgroundColor(getResources().getColor(R.color.red));
                            linearLayout2.setBackgroundColor(getResources().getColor(R.color.red));
                            linearLayout3.setBackgroundColor(getResources().getColor(R.color.red));
                            linearLayout4.setBackgroundColor(getResources().getColor(R.color.red));
                        } else {
                            clo = 0;
                            linearLayout1.setBackgroundColor(getResources().getColor(R.color.highYellow));
                            linearLayout2.setBackgroundColor(getResources().getColor(R.color.highYellow));
                            linearLayout3.setBackgroundColor(getResources().getColor(R.color.highYellow));
                            linearLayout4.setBackgroundColor(getResources().getColor(R.color.highYellow));
                        }
                    }
                });
            }
        }, 1, 300);
    }

    /**
     * 权限判断
     */
    @Override
    protected void onResume() {
        // When permissionSet reports true for PERMISSION, the permission screen is opened, and its
        // answer comes back through onActivityResult.
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the orientation listener and both timers so that no callback touches views after
        // destruction.
        mAlbumOrientationEventListener.disable();
        if (sparkTimer != null) {
            sparkTimer.cancel();
        }
        if (timer != null) {
            // Cleared only if a poll timer was ever created, so a pending path is not left in
            // Control.
            Control.getInstance().setImagePath("");
            timer.cancel();
        }
        super.onDestroy();
    }

    private void startPermissionActivity() {
        PermissionActivity.startActivityForResult(this, REQUEST_CODE, PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 权限被拒绝时返回空结果并关闭
        if (requestCode == REQUEST_CODE && resultCode == PermissionActivity.REFUSED) {
            Intent intent = getIntent();
            intent.putExtra("result", "");
            // Result code 20 with an empty "result" is the same answer the sensor listener gives
            // when no camera is open.
            setResult(20, intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Stops angle updates while paused; only another round-button press in "industry" mode
        // registers the listener again.
        sensorManager.unregisterListener(mySensorEventListener);
        super.onPause();
        Control.getInstance().setFirstEnterNative(true);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the camera surface, the round shutter button, finish, the
        // level-shot button, edit and delete.
        switch (v.getId()) {
            case R.id.cameraSurfaceView:
                System.out.println(photoSign);
                // In "industry" mode, a tap while focusSign is true shows the focus image for 2 s;
                // otherwise the tap toggles between the album and the capture controls.
                if (photoSign.equals("industry")) {
                    if (focusSign) {
                        focusImageView.setVisibility(View.VISIBLE);
                        CameraSurfaceView cameraSurfaceView = new CameraSurfaceView(this);
                        cameraSurfaceView.initView();
                        //自动聚焦完成之后隐藏图片
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                focusImageView.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                    if (albumFlag) {
                        ShowToast.showToast(CameraActivity.this, "正在压缩图片，请稍后...", 500);
                    } else {
                        if (!focusSign) {
                            // The album opens only when there is at least one photo; otherwise a
                            // toast asks the user to take one first.
                            if (imageList.size() > 0) {
                                if (showImageLinear.getVisibility() == View.VISIBLE) {
                                    showImageLinear.setVisibility(View.GONE);
                                    button.setVisibility(View.VISIBLE);
                                    finishTextview.setVisibility(View.VISIBLE);
                                    takeMessage.setVisibility(View.VISIBLE);
                                    delete.setVisibility(View.GONE);
                                } else {
                                    showImageLinear.setVisibility(View.VISIBLE);
                                    button.setVisibility(View.GONE);
                                    finishTextview.setVisibility(View.GONE);
                                    takeMessage.setVisibility(View.GONE);
                                    delete.setVisibility(View.VISIBLE);
                                }
                                // Queued after the visibility change, so the handler reads the new
                                // state when it chooses the hint.
                                Message message = Message.obtain();
                                message.what = 0;
                                handler.sendMessage(message);
                            } else {
                                ShowToast.showToast(CameraActivity.this, "请先拍照", 500);
                            }
                        }
                    }
                } else {
                    // Any photoSign other than "industry" comes here: the focus image is shown for
                    // 2 s, and the album is closed back to the capture controls.
                    focusImageView.setVisibility(View.VISIBLE);
                    CameraSurfaceView cameraSurfaceView = new CameraSurfaceView(this);
                    cameraSurfaceView.initView();
                    //自动聚焦完成之后隐藏图片
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            focusImageView.setVisibility(View.GONE);
                        }
                    }, 2000);

                    if (albumFlag) {
                        ShowToast.showToast(CameraActivity.this, "正在压缩图片，请稍后...", 500);
                    } else {

                        photoMessage.setVisibility(View.GONE);
                        // Edit and finish are offered only when there is at least one photo.
                        if (imageList.size() > 0) {
                            edit.setVisibility(View.VISIBLE);
                            finishTextview.setVisibility(View.VISIBLE);
                        }
                        showImageLinear.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        takeMessage.setVisibility(View.VISIBLE);
                        delete.setVisibility(View.GONE);

                    }
                }
                break;
            case R.id.CircleButton:
                // The branch runs only when ClickUtils.isFastClick() returns true.
                if (ClickUtils.isFastClick()) {
                    if (albumFlag) {
                        ShowToast.showToast(CameraActivity.this, "正在压缩图片，请稍后...", 500);
                    } else {
                        focusSign = true;
                        photoMessage.setVisibility(View.GONE);
                        // "field" mode shoots at once with the current orientation, hides the
                        // controls through message 7, and starts polling for the saved path every
                        // 100 ms after 1 ms.
                        if (photoSign.equals("field")) {
                            mCameraSurfaceView.takePicture(mOrientation);
                            MediaPlayer mMediaPlayer = MediaPlayer.create(CameraActivity.this, R.raw.music);
                            mMediaPlayer.start();
                            photoMessage.setVisibility(View.VISIBLE);
                            edit.setVisibility(View.GONE);
                            Message message = Message.obtain();
                            message.what = 7;
                            handler.sendMessage(message);
                            timer = new Timer();
                            timer.scheduleAtFixedRate(new MyTask(), 1, 100);
                            focusSign = false;
                        } else if (photoSign.equals("industry")) {
                            linearLayout1.setVisibility(View.VISIBLE);
                            linearLayout2.setVisibility(View.VISIBLE);
                            linearLayout3.setVisibility(View.VISIBLE);
                            linearLayout4.setVisibility(View.VISIBLE);
                            button.setVisibility(View.GONE);
                            finishTextview.setVisibility(View.GONE);

                            Sensor accelerometerSensor = sensorManager
                                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            sensorManager.registerListener(mySensorEventListener, accelerometerSensor,
                                    SensorManager.SENSOR_DELAY_UI);
                            takeMessage.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.finish:
                if (albumFlag) {
                    ShowToast.showToast(CameraActivity.this, "正在压缩图片，请稍后...", 500);
                } else {
                    // Refuses to finish with no photos.
                    if (imageList.size() == 0) {
                        ShowToast.showToast(CameraActivity.this, "请先拍照", 500);
                    } else {
                        // Each entry has the form "path,size", and size stays 0 if SizeUtils
                        // throws; for example, a 20480-byte file at path p gives "p,20480".
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < imageList.size(); i++) {
                            long fileSize = 0;
                            try {
                                fileSize = SizeUtils.getFileSizes(new File(imageList.get(i)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            list.add(imageList.get(i) + "," + fileSize);
                        }
                        Gson gson = new Gson();
                        Intent intent = new Intent();
                        // The list is returned as a JSON array of strings under "result".
                        intent.putExtra("result", gson.toJson(list));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.action:
                // The level shot: it takes the picture, hides the angle readout, runs the 2 s ring
                // animation and unregisters the accelerometer so the readout stops changing.
                if (ClickUtils.isFastClick()) {
                    angle.setVisibility(View.GONE);
                    angleMessage.setVisibility(View.GONE);
                    mCameraSurfaceView.takePicture(mOrientation);
                    MediaPlayer mMediaPlayer = MediaPlayer.create(CameraActivity.this, R.raw.music);
                    mMediaPlayer.setOnCompletionListener(RELEASE_PLAYER);
                    mMediaPlayer.start();
                    action.setVisibility(View.GONE);
                    actionMessage.setVisibility(View.GONE);

                    photoMessage.setVisibility(View.VISIBLE);
                    focusSign = false;

                    anim.start();
                    sensorManager.unregisterListener(mySensorEventListener);
                    // After the 2 s animation, message 1 hides the frames and ring, and polling
                    // for the saved path begins.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Message message = Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                            timer = new Timer();
                            timer.scheduleAtFixedRate(new MyTask(), 1, 100);
                        }
                    }, 2000);
                }
                break;
            case R.id.edit:
                // Opens the album: the capture controls are hidden, and the delete control and
                // closing hint are shown.
                horizontalListViewAdapter.notifyDataSetChanged();
                edit.setVisibility(View.GONE);
                showImageLinear.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                finishTextview.setVisibility(View.GONE);
                takeMessage.setVisibility(View.GONE);
                delete.setVisibility(View.VISIBLE);
                photoMessage.setVisibility(View.VISIBLE);
                photoMessage.setText("轻触屏幕关闭相册");
                break;
            case R.id.delete:
                // trueList is empty when nothing is marked, so nothing is deleted.
                if (trueList.size() == 0) {
                    ShowToast.showToast(CameraActivity.this, "请选择要删除的照片", 500);
                } else {
                    // Keeps only the unmarked items, with fresh false marks; for example,
                    // imageList [a, b, c] with marks [false, true, false] becomes [a, c] with
                    // [false, false].
                    List<String> keptImages = new ArrayList<>();
                    List<Boolean> keptMarks = new ArrayList<>();
                    for (int i = 0; i < deleteList.size(); i++) {
                        if (!deleteList.get(i)) {
                            keptImages.add(imageList.get(i));
                            keptMarks.add(false);
                        }
                    }
                    // The old lists are cleared, then replaced with copies of the kept items,
                    // which is why message 6 rebuilds the adapter.
                    imageList.clear();
                    deleteList.clear();
                    imageList = new ArrayList<>(keptImages);
                    deleteList = new ArrayList<>(keptMarks);
                    Message message = Message.obtain();
                    message.what = 6;
                    handler.sendMessage(message);
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getId();
        return false;
    }

    /**
     * 定时器
     */
    private class MyTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it changes no views and only posts messages to the handler.
         */
        @Override
        public void run() {
            System.out.println("循环执行");
            String url = Control.getInstance().getImagePath();
            // An empty path means the picture is not ready yet; a non-empty path stops the polling
            // and hands the path over in message 2.
            if ("".equals(url)) {
                Message message = Message.obtain();
                message.what = 3;
                handler.sendMessage(message);
            } else {
                timer.cancel();
                Message message = Message.obtain();
                message.what = 2;
                message.obj = url;
                handler.sendMessage(message);
            }
        }
    }

    private final class MySensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // With no open camera the screen returns result code 20 with an empty "result",
                // the same result as a refused permission.
                if (mCameraSurfaceView.getCamera() == null) {
                    ShowToast.showToast(CameraActivity.this, "打开相机失败", 500);
                    Intent intent = getIntent();
                    intent.putExtra("result", "");
                    setResult(20, intent);
                    finish();
                } else {
                    // DATA_X and DATA_Y select the first two values of the accelerometer reading.
                    x = event.values[SensorManager.DATA_X];
                    y = event.values[SensorManager.DATA_Y];
                    System.out.println("x的值" + Math.toDegrees(x) + "y的值" + y);
                    angle.setVisibility(View.VISIBLE);
                    angleMessage.setVisibility(View.VISIBLE);
                    // x is passed through toDegrees; any magnitude above 360 loses its sign and
                    // 360. For example, x = 7.0 gives about 401.07, so 401, which is shown as 41,
                    // and x = -7.0 also gives 41.
                    int xValue = (int) Math.toDegrees(x);
                    if (Math.abs(xValue) > 360) {//取绝对值
                        xValue = Math.abs(xValue) - 360;//取绝对值
                    }
                    angle.setText(xValue + "度");
                    // Level means both raw readings are under 0.6 in magnitude, for example x =
                    // 0.3 and y = -0.5. Then the action button appears and frames 5 to 8 replace
                    // frames 1 to 4.
                    if (Math.abs(y) < 0.6 && Math.abs(x) < 0.6) {
                        angleMessage.setTextColor(getResources().getColor(R.color.green));
                        angleMessage.setText("请保持当前角度");
                        angle.setTextColor(getResources().getColor(R.color.green));
                        action.setVisibility(View.VISIBLE);
                        actionMessage.setVisibility(View.VISIBLE);

                        linearLayout1.setVisibility(View.GONE);
                        linearLayout2.setVisibility(View.GONE);
                        linearLayout3.setVisibility(View.GONE);
                        linearLayout4.setVisibility(View.GONE);
                        linearLayout5.setVisibility(View.VISIBLE);
                        linearLayout6.setVisibility(View.VISIBLE);
                        linearLayout7.setVisibility(View.VISIBLE);
                        linearLayout8.setVisibility(View.VISIBLE);
                    } else {
                        angleMessage.setTextColor(getResources().getColor(R.color.red));
                        angleMessage.setText("请调整角度");
                        angle.setTextColor(getResources().getColor(R.color.red));
                        action.setVisibility(View.GONE);
                        actionMessage.setVisibility(View.GONE);
                        linearLayout1.setVisibility(View.VISIBLE);
                        linearLayout2.setVisibility(View.VISIBLE);
                        linearLayout3.setVisibility(View.VISIBLE);
                        linearLayout4.setVisibility(View.VISIBLE);
                        linearLayout5.setVisibility(View.GONE);
                        linearLayout6.setVisibility(View.GONE);
                        linearLayout7.setVisibility(View.GONE);
                        linearLayout8.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Converts the device's orientation reading into the quarter-turn value passed to takePicture.
     */
    private class AlbumOrientationEventListener extends OrientationEventListener {

        public AlbumOrientationEventListener(Context context) {
            super(context);
        }

        /**
         * onCreate uses this constructor, passing SENSOR_DELAY_NORMAL as the rate.
         */
        public AlbumOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int ori = orientation;
            // ORIENTATION_UNKNOWN, reported for example when the device lies flat, leaves the last
            // value in place.
            if (ori == ORIENTATION_UNKNOWN) return;
            // Adding 45 and then rounding down to a multiple of 90 rounds to the nearest quarter
            // turn, for example 44 becomes 0, 46 becomes 90, and 330 becomes 375, then 360, then
            // 0.
            ori = ori + 45;
            ori = ori / 90 * 90 % 360;
            // The value is stored and logged only when it changes.
            if (ori != mOrientation) {
                mOrientation = ori;
                Log.i("mOrientation", "" + mOrientation);
            }
        }
    }
}
