/*
 * Handles WebView download requests. When both storage permissions are granted, or on Android 13
 * and later, it launches a coroutine in the activity's lifecycle scope that builds a
 * DownloadController from the request details and starts it. Otherwise, if write permission is
 * missing, it either shows a dialog whose OK button is handled by StoragePermissionDialogListener
 * or requests the permission directly, using request code 1 in both paths.
 */
package download;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import cl.pjud.mobile.MainActivity;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class DownloadStartListener implements DownloadListener {

    private final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        // On API 33 (TIRAMISU) and later the grant state is ignored, so the download always
        // proceeds there.
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The coroutine body builds a new DownloadController for each request and passes it
            // the captured url, agent, disposition, mime type and length.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> new DownloadController(activity, url, userAgent, contentDisposition, mimeType, contentLength).start(scope, continuation));
        } else if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns false for this both before the first request and after the user
            // has chosen not to be asked again, and those cases get the dialog.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder storagePermsDialog = new AlertDialog.Builder(activity);
                storagePermsDialog.setMessage("Se requiere permiso de almacenamiento " +
                        "externo de escritura.");
                storagePermsDialog.setTitle("Por favor conceda permiso.");
                storagePermsDialog.setPositiveButton("OK",
                        new StoragePermissionDialogListener(activity, storagePermsDialog));
                storagePermsDialog.setNeutralButton("Cancel", null);
                AlertDialog dialog = storagePermsDialog.create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }
}
