/*
 * Robolectric tests of the WebView's download listener against a local HTTPS MockWebServer. Each
 * test starts a download as the page would, then checks the request sent, where the file lands at
 * the SDK level set, the viewer intent, the wake lock, and the permission dialog below Android 13.
 * The download helper waits for the progress dialog to close by idling the main looper. Tests that
 * change SDK_INT rely on stop() to restore it.
 */
package download;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import cl.pjud.mobile.MainActivity;
import cl.pjud.mobile.R;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadStartListenerTest {
    /**
     * Each download call enqueues the single response it needs.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured before any test overwrites Build.VERSION.SDK_INT by reflection, so stop() can put
     * it back for later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private MainActivity activity;
    private DownloadListener listener;
    private String url;

    @Before
    public void start() {
        // A certificate for the server's own host name makes the HTTPS host check pass. The client
        // side trusts just that certificate through the default socket factory, so an
        // HttpsURLConnection opened during the test accepts the server.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        url = server.url("/expediente").toString();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listener = shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener();
    }

    @After
    public void stop() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.shutdown();
    }

    /** Starts a download as the page does and returns the viewer intent, once the dialog has closed. */
    private Intent download(String mimeType, MockResponse response) throws Exception {
        server.enqueue(response);
        // A cookie for the download URL, which the first test expects in the request's Cookie
        // header.
        CookieManager.getInstance().setCookie(url, "sesion=abierta");
        // Arguments: URL, user agent, an empty content disposition, the MIME type, and a content
        // length of 4, the size of the bodies used.
        listener.onDownloadStart(url, "PortalTest/1.0", "", mimeType, 4);
        // The listener must already show a dialog when it returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Polls for up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so
        // work posted to it during the download can run and close the dialog.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        // Null when no activity was started, as after a failed download.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void downloadGoesToMediaStoreWithTheWebViewsSessionAndOpensAViewer() throws Exception {
        Intent viewer = download("application/pdf",
                new MockResponse().setBody("%PDF").addHeader("Set-Cookie", "token=nuevo"));
        RecordedRequest request = server.takeRequest();
        assertEquals("sesion=abierta", request.getHeader("Cookie"));
        assertEquals("PortalTest/1.0", request.getHeader("User-Agent"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("token=nuevo"));

        // The first insert into the content resolver is the MediaStore entry: a fixed display
        // name, the given MIME type and the Downloads relative path.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("docOficinaJudicialVirtual", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer may read the Uri it gets, and reading that Uri through the resolver must
        // yield the downloaded body.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("%PDF".getBytes(), activity.getContentResolver().openInputStream(viewer.getData()).readAllBytes());
        // The wake lock must be acquired exactly once and released by the end.
        assertEquals(1, shadowOf(activity.wakeLock).getTimesHeld());
        assertFalse(activity.wakeLock.isHeld());
    }

    @Test
    public void beforeAndroid10TheFileIsSavedInDownloadsAndSharedThroughTheFileProvider() throws Exception {
        // Android 9 (P) comes before scoped storage; with both storage permissions granted, the
        // file must be written straight into the public Downloads folder.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // as on a device, where Downloads lies in external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Intent viewer = download("application/vnd.ms-excel", new MockResponse().setBody("hoja"));
        // The saved name gets the .xls extension from application/vnd.ms-excel.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "docOficinaJudicialVirtual.xls");
        assertArrayEquals("hoja".getBytes(), Files.readAllBytes(saved.toPath()));
        assertEquals("content://cl.pjud.mobile.mobile.pjud.cl.oficinajudicialvirtual.provider/downloads/"
                + "docOficinaJudicialVirtual.xls", viewer.getDataString());
    }

    @Test
    public void aTooShortMimeTypeIsOpenedAsPdf() throws Exception {
        // An empty MIME type must still yield a viewer typed application/pdf.
        assertEquals("application/pdf", download("", new MockResponse().setBody("%PDF")).getType());
    }

    @Test
    public void aFailedDownloadClosesTheDialogAndOpensNoViewer() throws Exception {
        // A 404 must still close the dialog; download() returns null because no viewer was
        // started.
        assertNull(download("application/pdf", new MockResponse().setResponseCode(404)));
    }

    @Test
    public void withoutStoragePermissionBeforeAndroid13TheDialogAsksForIt() {
        // API 32 (S_V2) is below 33 and no storage permission is granted, so an explaining dialog
        // must appear.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        listener.onDownloadStart(url, "PortalTest/1.0", "", "application/pdf", 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Por favor conceda permiso.", shadowOf(dialog).getTitle().toString());
        // The positive button must request WRITE_EXTERNAL_STORAGE and open the app's details page
        // in Settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cl.pjud.mobile", settings.getDataString());
    }

    @Test
    public void whenARationaleIsDueThePermissionIsAskedAtOnce() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // When a rationale is due, the permission must be requested at once with no alert dialog
        // shown.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        listener.onDownloadStart(url, "PortalTest/1.0", "", "application/pdf", 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
