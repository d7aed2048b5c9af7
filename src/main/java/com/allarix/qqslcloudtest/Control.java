package com.allarix.qqslcloudtest;

import android.app.Activity;

import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.entity.NoPrompt;

/**
 * State the app's screens, services and plug-ins share.
 */
public class Control {
    /**
     * Created when the class loads, so every screen, service and plug-in reads and writes this one
     * object.
     */
    private static final Control INSTANCE = new Control();

    private Bluetooth bluetooth = new Bluetooth();
    private Activity mainActivity;
    /**
     * Final: the flags object is never replaced, only its fields change. All four start false, so
     * every prompt shows until its box is ticked.
     */
    private final NoPrompt noPrompt = new NoPrompt(false, false, false, false);
    private boolean downLoadingAPK;
    /**
     * Starts true so the first native screen may open.
     */
    private boolean firstEnterNative = true;
    private String designData;
    /**
     * Starts empty, which is the "no picture waiting" value; null is never the starting state.
     */
    private String imagePath = "";

    private Control() {
    }

    public static Control getInstance() {
        return INSTANCE;
    }

    public Bluetooth getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** The "don't ask again" flags of the prompts. */
    public NoPrompt getNoPrompt() {
        return noPrompt;
    }

    public boolean isDownLoadingAPK() {
        return downLoadingAPK;
    }

    public void setDownLoadingAPK(boolean downLoadingAPK) {
        this.downLoadingAPK = downLoadingAPK;
    }

    /** False while a native project screen is open, so a second one is not opened over it. */
    public boolean isFirstEnterNative() {
        return firstEnterNative;
    }

    public void setFirstEnterNative(boolean firstEnterNative) {
        this.firstEnterNative = firstEnterNative;
    }

    /** The design points of the open project, as the page gave them (JSON). */
    public String getDesignData() {
        return designData;
    }

    public void setDesignData(String designData) {
        this.designData = designData;
    }

    /** The last picture the camera stored, "" while none is waiting. */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
