/*
 * Robolectric tests that start MainActivity and call the WebView's clients by hand, as the WebView
 * would. They cover the initial load and settings, the progress bar around page loads, the file
 * chooser round trip through the activity's result callback, and geolocation prompts.
 */
package cl.pjud.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import download.DownloadStartListener;
import download.FileChooserChromeClient;
import download.LoadingWebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // setup() runs create, start and resume, so onCreate has set the clients and loaded the
        // page before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void startLoadsThePortalWithTheAppsClients() {
        // onCreate loads getString(R.string.portal_url), so the test build's resource resolves to
        // this address.
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof LoadingWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof FileChooserChromeClient);
        assertTrue(shadowOf(webView).getDownloadListener() instanceof DownloadStartListener);
    }

    @Test
    public void progressBarShowsWhileAPageLoadsAndLinksStayInside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client is called directly: onPageStarted must make the bar visible and
        // onPageFinished must hide it again.
        client.onPageStarted(webView, "https://portal.example/causa", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        client.onPageFinished(webView, "https://portal.example/causa");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // False leaves the WebView to load the URL itself; a null request must be accepted.
        assertFalse(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
    }

    /** Robolectric's WebView has no provider, which serves parseResult on a device: the chosen file's Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * The shadow dereferences data, so the cancelled case below passes only if a cancel never
         * reaches parseResult.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsThePageTheChosenUriOrNullWhenCancelled() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        // received::add serves as the page's ValueCallback, and true tells the WebView the app
        // takes the request. The params are null, so building the chooser intent must not need
        // them.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        // The chooser is started for a result and must be a GET_CONTENT intent for any openable
        // type.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("*/*", chooser.getType());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri file = Uri.parse("content://documents/escrito.pdf");
        // Feeding the result back reaches the activity's registered callback, which must hand the
        // page exactly the chosen Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received.get(0));

        // A second round: a cancel with no data must hand the page null, stored as the second
        // element of received.
        chrome.onShowFileChooser(webView, received::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void locationIsAllowedForTheOriginAndNotKept() {
        List<Object> answer = new ArrayList<>();
        // The callback must be answered with the same origin, allow true and retain false, so the
        // grant is not remembered.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example",
                (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
        assertEquals(List.of("https://portal.example", true, false), answer);
    }
}
