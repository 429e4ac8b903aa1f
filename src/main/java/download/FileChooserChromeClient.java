/*
 * Supplies WebView chrome callbacks for the activity. File inputs open a system content picker
 * through the activity's launcher, and the WebView's result callback is parked on the activity for
 * FileChooserResultCallback to complete. Geolocation prompts are answered without asking the user.
 */
package download;

import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cl.pjud.mobile.MainActivity;

public final class FileChooserChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public FileChooserChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before launching so the result handler can find it when the picker returns.
        activity.filePathCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        activity.fileChooserLauncher.launch(intent);

        // True tells WebView the chooser is handled and the callback will be answered later.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allows every origin; retain=false means the grant is not remembered, so later requests
        // prompt again.
        callback.invoke(origin, true, false);
    }
}
