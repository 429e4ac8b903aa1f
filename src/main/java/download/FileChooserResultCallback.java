package download;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebChromeClient;

import callbacks.ResultConsumer;

import cl.pjud.mobile.MainActivity;

public final class FileChooserResultCallback implements ResultConsumer, androidx.activity.result.c_2 {

    private final MainActivity activity;

    public FileChooserResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(Object obj) {
        androidx.activity.result.b_2 activityResult = (androidx.activity.result.b_2) obj;
        MainActivity activity = this.activity;
        int resultCode = activityResult.a;
        if (resultCode == Activity.RESULT_CANCELED) {
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (activity.filePathCallback != null) {
                Uri[] resultSuccess = WebChromeClient.FileChooserParams.parseResult(resultCode, activityResult.b);
                activity.filePathCallback.onReceiveValue(resultSuccess);
                activity.filePathCallback = null;
            }
        }
    }
}
