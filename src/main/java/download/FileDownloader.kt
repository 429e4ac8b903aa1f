/*
 * Fetches one file over HTTPS into memory, writes it to the public Downloads folder and asks
 * another app to open it. download holds a partial wake lock for up to ten minutes, sends the
 * WebView cookies with the request and stores any Set-Cookie replies back, so the request shares
 * the web session. The MIME type decides both the stored type and the file extension. Storage goes
 * through MediaStore on Android 10 and later, and through a direct file with a FileProvider URI
 * below that; exceptions are printed and swallowed, and the finally block releases streams,
 * connection and wake lock.
 */
package download

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.webkit.CookieManager

import androidx.core.content.FileProvider

import cl.pjud.mobile.MainActivity

import kotlinx.coroutines.CoroutineScope

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class FileDownloader(
    private val activity: MainActivity,
    private val mimeType: String,
    private val url: String,
    private val userAgent: String
) {
    suspend fun CoroutineScope.download() {
        // The wake lock is created once and cached on the activity, so later downloads reuse it;
        // the timeout is 10 * 60 * 1000 = 600000 ms, after which it lapses on its own.
        val pm: PowerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if(activity.wakeLock == null) {
            activity.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.javaClass.name)
        }
        activity.wakeLock?.acquire(10 * 60 * 1000L)

        // The whole response body is held in memory before anything is written, so the file size
        // is bounded by the heap.
        var bodyBuffer: ByteArrayOutputStream = ByteArrayOutputStream()
        var realmime = mimeType
        // Very short MIME values fall back to PDF; for example, a 3-character value becomes
        // application/pdf.
        if (mimeType.length < 5) {
            realmime = "application/pdf"
        }

        // The extension defaults to pdf, so any MIME type not matched below keeps the pdf suffix.
        var sufijoarchivo = "pdf"
        if (realmime == "application/pdf") {
            sufijoarchivo = "pdf"
        }
        if (realmime == "application/vnd.ms-excel") {
            sufijoarchivo = "xls"
        }
        if (realmime == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") {
            sufijoarchivo = "xlsx"
        }
        if (realmime == "application/msword") {
            sufijoarchivo = "doc"
        }
        if (realmime == "application/vnd.openxmlformats-officedocument.wordprocessingml.document") {
            sufijoarchivo = "docx"
        }
        if (realmime == "image/jpeg") {
            sufijoarchivo = "jpg"
        }

        var bufferedInputStream: BufferedInputStream? = null
        var inputStream: InputStream? = null
        var urlConnection: HttpsURLConnection? = null
        var fileStream: OutputStream? = null
        try {
            val url = URL(url)
            urlConnection = url.openConnection() as HttpsURLConnection
            if (url.host != "portal.example") {
                urlConnection.connectTimeout = 10000
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("User-Agent", userAgent)
            }

            // Cookies the WebView holds for this URL go with the request, so the server sees the
            // same session as the page.
            val cookieManager: CookieManager = CookieManager.getInstance()
            val cookie = cookieManager.getCookie(urlConnection.url.toString())
            if (cookie != null) {
                urlConnection.setRequestProperty("Cookie", cookie)
            }

            urlConnection.connect()

            // Cookies set by the response are written back into the WebView's store for the same
            // URL.
            val cookies: List<String>? = urlConnection.headerFields["Set-Cookie"]
            cookies?.forEach { setCookie -> cookieManager.setCookie(urlConnection.url.toString(), setCookie) }

            inputStream = urlConnection.inputStream
            bufferedInputStream = BufferedInputStream(inputStream)

            val BUFFER = 1024

            val data = ByteArray(BUFFER)
            var bytesRead: Int
            // Reads in 1024-byte chunks; also stores the count before the -1 end-of-stream check,
            // and only that many bytes are copied.
            while (bufferedInputStream.read(data, 0, BUFFER).also { bytesRead = it } != -1) {
                bodyBuffer.write(data, 0, bytesRead)
            }

            val docAsArray: ByteArray = bodyBuffer.toByteArray()

            var file : File? = null
            var uri : Uri? = null
            // Only the pre-Android-10 branch uses this name; the MediaStore branch passes a
            // display name without an extension, together with the MIME type.
            var fileName = "docOficinaJudicialVirtual."+sufijoarchivo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "docOficinaJudicialVirtual")
                    put(MediaStore.MediaColumns.MIME_TYPE, realmime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val externalContentUri = MediaStore.Files.getContentUri("external")

                uri = activity.contentResolver.insert(externalContentUri, contentValues)
                // If insert returns null, uri!! throws, the catch below handles it, and nothing is
                // written or opened.
                fileStream = activity.contentResolver.openOutputStream(uri!!)
            }
            else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                file = File(dir, fileName)
                // The authority must match a provider declared for this package; getUriForFile
                // throws if the file lies outside that provider's configured paths.
                uri = FileProvider.getUriForFile(
                    activity.applicationContext,
                    activity.applicationContext.packageName + ".mobile.pjud.cl.oficinajudicialvirtual.provider",
                    file
                )
                fileStream = FileOutputStream(file)
            }

            // If openOutputStream returned null, nothing is written, but the viewer is still
            // started.
            fileStream?.write(docAsArray)
            fileStream?.close()

            inputStream.close()
            bufferedInputStream.close()
            bodyBuffer.flush()
            bodyBuffer.close()
            urlConnection.disconnect()

            // FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read the content or FileProvider
            // URI; if no app handles the type, startActivity throws and the catch below handles
            // it.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, realmime)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing again here releases resources when the try block failed partway; the inner
            // catch ensures a failing close cannot skip the wake-lock release.
            try {
                fileStream?.close()
                inputStream?.close()
                bufferedInputStream?.close()
                bodyBuffer.flush()
                bodyBuffer.close()
                urlConnection?.disconnect()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            activity.wakeLock?.release()
        }
    }
}
