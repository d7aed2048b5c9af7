package com.allarix.qqslcloudtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.allarix.qqslcloudtest.utils.ClickUtils;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app as it starts: MainActivity in the Cordova host, its plug-ins reached through Cordova's
 * PluginManager, and the screens and services they start followed as Android would.
 */
public class AppHost {
    public final MainActivity main;
    public final CordovaWebView webView;
    /** Every answer the plug-ins sent, in order. */
    public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());

    public AppHost() throws Exception {
        // A phone has its storage mounted, and the app names /sdcard in its paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File("/sdcard").mkdirs();
        // Robolectric's media player plays any sound as an empty clip (the camera's shutter sound).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // A phone checks HTTPS host names as OkHttp does; the JDK's default verifier refuses them all.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        // a new process: no click yet (the clock starts again in each test)
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClick", -1000L);
        // setup() runs create, start and resume, so the Cordova web view and its plug-ins exist
        // afterwards.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a field of CordovaActivity with no getter, so it is read by reflection;
        // renaming it in Cordova breaks this lookup.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(main);
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Runs a plug-in action as the page's exec does; its answers go to results. */
    public boolean execute(String service, String action, String args) throws Exception {
        // Overriding sendPluginResult keeps answers away from any page. Every answer is recorded,
        // including ones sent with keepCallback.
        CallbackContext callback = new CallbackContext(service + "." + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // Plug-ins return false for actions they do not handle.
        return plugin(service).execute(action, new JSONArray(args), callback);
    }

    /** The message of the last answer, or null. */
    public String lastMessage() {
        return results.isEmpty() ? null : results.get(results.size() - 1).getStrMessage();
    }

    /** A blank JPEG picture of that size (real only under native graphics). */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock and runs the tasks due by then; main-looper work
        // runs only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next service started from the app, created and given its start command; null if none. */
    public Service startNextService() throws Exception {
        // Taking the intent removes it from the queue, so each started service is returned once.
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The intent must name a component; an implicit intent has none and fails here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Flags 0 and startId 1, as a first start would pass.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** The next activity MainActivity started for a result, or null. */
    public ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Builds and shows the app's own activity an intent names. */
    public static <A extends Activity> ActivityController<A> launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // As above, only intents that name a component can be launched.
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<A> controller = (ActivityController<A>) Robolectric.buildActivity(type, intent);
        return controller.setup();
    }

    /** Hands a finished screen's result back to MainActivity, which passes it to the plug-in. */
    public void deliverResult(ShadowActivity.IntentForResult started, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // receiveResult matches the original intent to find its request code, so the plug-in that
        // started the screen gets the result.
        shadowOf(main).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    }
}
