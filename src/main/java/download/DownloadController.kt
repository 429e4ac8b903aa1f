/*
 * Shows a small progress dialog with a spinner and a text label, hands the transfer to
 * FileDownloader on the IO dispatcher, and closes the dialog once that call returns. The dialog
 * lives in the companion object, so overlapping downloads share one dialog, and whichever download
 * finishes first dismisses it and clears the field.
 */
package download

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import cl.pjud.mobile.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadController(
    private val activity: MainActivity,
    private val url: String,
    private val userAgent: String,
    private val contentDisposition: String,
    private val mimeType: String,
    private val contentLength: Long
) {
    companion object {
        // Shared by all downloads, so only one progress dialog is shown at a time
        private var dialog: AlertDialog? = null
    }

    /**
     * Must be called on the main thread because it creates views and shows a dialog; only the
     * download itself is moved to another dispatcher.
     */
    suspend fun CoroutineScope.start() {
        // When another download's dialog is still showing, the UI is not built again and this call
        // goes straight to the download.
        if(dialog == null) {
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.setPadding(30, 30, 30, 30)
            layout.gravity = Gravity.CENTER
            var llParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            llParam.gravity = Gravity.CENTER

            var bar = ProgressBar(activity)
            bar.isIndeterminate = true
            // The 30 px right padding is the gap between the spinner and the label.
            bar.setPadding(0, 0, 30, 0)
            bar.layoutParams = llParam

            // The label gets a new params object so that it does not share one instance with the
            // spinner.
            llParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            llParam.gravity = Gravity.CENTER
            val text = TextView(activity)
            text.text = "Descargando Archivo.."
            text.setTextColor(Color.parseColor("#000000"))
            text.textSize = 20f
            text.layoutParams = llParam

            layout.addView(bar)
            layout.addView(text)

            val builder = AlertDialog.Builder(activity)
            // Cancelable lets the user close the dialog with back, but nothing listens for that,
            // so the download keeps running regardless.
            builder.setCancelable(true)
            builder.setView(layout)
            dialog = builder.create()
            dialog?.show()
            // After show, the window's attributes are copied and set to wrap content, so the
            // dialog window fits the spinner and label.
            dialog?.window?.let {
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(it.attributes)
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                it.attributes = layoutParams
            }
        }

            withContext(Dispatchers.IO) {
                FileDownloader(activity, mimeType, url, userAgent).run {
                    download()
                }
            }


        // This runs back on the caller's dispatcher; setting the field to null lets the next start
        // build a fresh dialog.
        dialog?.dismiss()
        dialog = null
    }
}
