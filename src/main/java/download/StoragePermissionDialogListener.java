/*
 * Handles the OK button of the storage-permission dialog built by DownloadStartListener. It
 * requests write permission with request code 1, the same code DownloadStartListener uses, and
 * then opens this app's system settings page so the user can grant it there.
 */
package download;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import cl.pjud.mobile.MainActivity;

public final class StoragePermissionDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    private final AlertDialog.Builder builder;

    public StoragePermissionDialogListener(final MainActivity activity, final AlertDialog.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions,
                1);
        // The builder's context supplies the package name for a package:<name> URI, which tells
        // the app-details screen which app to show.
        Context builderContext = builder.getContext();
        Uri uri = Uri.fromParts("package", builderContext.getApplicationInfo().packageName, null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
