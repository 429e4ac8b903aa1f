/*
 * Keeps all navigation inside the WebView and toggles the activity's progress bar: visible when a
 * page starts loading, hidden when it finishes.
 */
package download;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import cl.pjud.mobile.MainActivity;

public final class LoadingWebViewClient extends WebViewClientCompat {

    private final MainActivity activity;

    public LoadingWebViewClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // False lets the WebView load every URL itself instead of handing it to another app.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The activity's progressBar must be set before any page loads.
        View pb = activity.progressBar;
        pb.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        View pb = activity.progressBar;
        pb.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }
}
