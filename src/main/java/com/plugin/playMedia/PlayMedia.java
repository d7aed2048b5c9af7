/*
 * Opens a local or remote media file in another app through an ACTION_VIEW intent. execute stores
 * the URL and type from the first argument array in fields. playMedia then turns the URL into a
 * Uri and picks an image or video MIME type. If no installed app handles the intent, the error
 * callback reports the type.
 */
package com.plugin.playMedia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PlayMedia extends CordovaPlugin {
    private CallbackContext callbackContext;
    private String mediaURL = "";
    private String mediaType = "";
    private Uri uri = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("playMedia")) {
            // The first argument is an array of [url, type], and both entries are required.
            JSONArray jsonArray = args.optJSONArray(0);
            mediaURL = jsonArray.getString(0);
            mediaType = jsonArray.getString(1);
            try {
                this.playMedia();
            } catch (ActivityNotFoundException e) {
                callbackContext.error("No app opens " + mediaType);
            }
            return true;
        }
        return false;
    }

    private void playMedia() {
        if (mediaURL.substring(0, 4).equals("file")) {
            mediaURL = mediaURL.substring(6,mediaURL.length());
            uri = Uri.fromFile(new File(mediaURL));
        } else {
            uri = Uri.parse(mediaURL);
        }
        if (mediaType.equals("jpg") || mediaType.equals("png")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"image/*");
            cordova.getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"video/*");
            cordova.getActivity().startActivity(intent);
        }
    }
}
