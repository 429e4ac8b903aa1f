/*
 * Receives the picker result started by FileChooserChromeClient and hands it to the WebView
 * callback stored on the activity. The callback must be stored before the result arrives; results
 * other than cancel or OK are ignored.
 */
package download;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import cl.pjud.mobile.MainActivity;

public final class FileChooserResultCallback implements ActivityResultCallback<ActivityResult> {

    private final MainActivity activity;

    public FileChooserResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        // Null tells WebView that no file was chosen; on this path the field is left set.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (activity.filePathCallback != null) {
                // parseResult turns the returned intent into the URI array WebView expects.
                Uri[] resultSuccess = WebChromeClient.FileChooserParams.parseResult(resultCode, activityResult.getData());
                activity.filePathCallback.onReceiveValue(resultSuccess);
                // Cleared after delivery, so a later result finds no callback to answer.
                activity.filePathCallback = null;
            }
        }
    }
}
