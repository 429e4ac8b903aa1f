package download;

import activities.ActivityHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.n_2;
import androidx.lifecycle.o_2;

import cl.pjud.mobile.MainActivity;

import com.google.android.material.timepicker.a_2;

import coroutinecontext.ScopeContext;

import dispatch.HandlerDispatcher;

import java.util.concurrent.atomic.AtomicReference;

import jobs.RootJob;

import kotlinx.coroutines.internal.k_2;

import permissions.SelfPermissions;

public final class DownloadStartListener implements DownloadListener {

    private final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        MainActivity activity = this.activity;
        if ((SelfPermissions.check(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
                && SelfPermissions.check(activity, "android.permission.READ_EXTERNAL_STORAGE") == 0)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The lifecycle keeps one shared coroutine scope; create and publish it on first use
            n_2 lifecycle = activity.d;
            LifecycleCoroutineScopeImpl scope;
            findScope:
            while (true) {
                AtomicReference scopeRef = lifecycle.a;
                scope = (LifecycleCoroutineScopeImpl) scopeRef.get();
                if (scope != null) {
                    break;
                }
                RootJob job = new RootJob(null);
                ScopeContext context = a_2.g0(job, ((HandlerDispatcher) k_2.a).immediate);
                scope = new LifecycleCoroutineScopeImpl(lifecycle, context);
                do {
                    if (scopeRef.compareAndSet(null, scope)) {
                        a_2.U(scope, ((HandlerDispatcher) k_2.a).immediate, new o_2(scope, null), 2);
                        break findScope;
                    }
                } while (scopeRef.get() == null);
            }
            a_2.U(scope, null, new DownloadController(activity, url, userAgent, contentDisposition, mimeType, contentLength, null), 3);
        } else if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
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
                ActivityHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }
}
