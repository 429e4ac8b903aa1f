/*
 * Shows the page named by the portal_url resource in a WebView with JavaScript on. It wires the
 * WebView to a loading client, a chrome client and a download listener, each built with this
 * activity. The activity exposes the progress bar, the pending file callback, a wake lock and the
 * chooser launcher as public fields.
 */
package cl.pjud.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import download.DownloadStartListener;
import download.FileChooserChromeClient;
import download.FileChooserResultCallback;
import download.LoadingWebViewClient;

public class MainActivity extends ComponentActivity {
    public ProgressBar progressBar;
    public ValueCallback<Uri[]> filePathCallback;
    /** Held while a file downloads */
    public PowerManager.WakeLock wakeLock;
    /**
     * Registered in the field initializer because androidx requires registration before the
     * activity is started; each result goes to a FileChooserResultCallback built with this
     * activity.
     */
    public final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new FileChooserResultCallback(this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        // The clients and the download listener are set before the first load, so that load's page
        // events already go through them.
        webView.loadUrl(getString(R.string.portal_url));
    }
}
