/*
 * Shows a photo full screen in a dialog, with buttons to save it to the gallery or share it to
 * another app. Both actions go through run, which allows one job at a time and sets busy while it
 * works. The download and the file writes run on the IO dispatcher. The result is reported in the
 * shared hint text, which is cleared 2.5 s after the job ends. Failures thrown by a job are caught
 * in run and turned into a hint, so saveToGallery and shareableUri may throw.
 */
package ru.syvano.app.ui.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.ui.theme.ChatTextSoft
import ru.syvano.app.ui.theme.gold

internal fun MutableState<String?>.reportFailure(kind: String) {
    // Any kind other than "share" gets the save failure message.
    value = if (kind == "share") "Не получилось поделиться" else "Не получилось сохранить"
}

internal fun MutableState<String?>.reportSaveResult(saved: Boolean) {
    value = if (saved) "Сохранено" else "Не получилось сохранить"
}

/**
 * Suspends for 2.5 s and then clears the hint, whatever text it shows by then.
 */
internal suspend fun MutableState<String?>.hideHintAfterDelay() {
    delay(2_500)
    value = null
}

internal fun Context.launchChooser(send: Intent) {
    // The chooser is opened with no title.
    startActivity(Intent.createChooser(send, null))
}

/** Writes the photo at url into the gallery (Pictures/Syvano); false when MediaStore gives no entry. */
private fun saveToGallery(context: Context, url: String): Boolean {
    // Downloads the whole image into memory on the calling thread. PhotoViewer calls this on
    // Dispatchers.IO, and network errors are thrown to run's catch.
    val bytes = URL(url).readBytes()
    val values = ContentValues().apply {
        // The name is unique to the millisecond, and the file is always labelled JPEG.
        put(MediaStore.Images.Media.DISPLAY_NAME, "syvano_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH is set only on Android 10 (Q) and later; older versions use MediaStore's
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Syvano")
        }
    }
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    // use closes the stream after writing. A null stream reports false instead of throwing.
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
    return true
}

/** Copies the photo into the cache and hands it out through the app's FileProvider. */
private fun shareableUri(context: Context, url: String): Uri {
    // Writes into a "shared" subfolder of the cache, creating it if needed. Each share gets a new
    // file named by timestamp.
    val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
    file.writeBytes(URL(url).readBytes())
    // This authority must match the FileProvider declared for the app, or getUriForFile throws.
    return FileProvider.getUriForFile(context, "ru.syvano.app.fileprovider", file)
}

/** The photo over the whole screen with save and share; a hint reports how either went. */
@Composable
internal fun PhotoViewer(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hint = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A tap while another job is busy is ignored, so save and share never run at the same time.
    fun run(kind: String, job: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                job()
            } catch (_: Exception) {
                hint.reportFailure(kind)
            } finally {
                // The busy flag is cleared whatever the outcome was.
                busy.value = false
            }
            // Runs after the finally block, so the hint is cleared even after a share that set no
            // hint.
            hint.hideHintAfterDelay()
        }
    }
    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = gold) }
                Box(Modifier.weight(1f))
                if (busy.value) CircularProgressIndicator(color = gold)
                IconButton(onClick = {
                    run("save") { hint.reportSaveResult(withContext(Dispatchers.IO) { saveToGallery(context, url) }) }
                }) { Icon(Icons.Default.Download, contentDescription = "Сохранить", tint = gold) }
                IconButton(onClick = {
                    run("share") {
                        // Only the copy into the cache runs on IO; the chooser is started back on
                        // the scope's thread.
                        val uri = withContext(Dispatchers.IO) { shareableUri(context, url) }
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // URI from the FileProvider.
                        context.launchChooser(
                            Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        )
                    }
                }) { Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = gold) }
            }
            // The hint is drawn over the photo at the bottom while it is set.
            hint.value?.let {
                Text(
                    it, color = ChatTextSoft,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.7f)).padding(12.dp),
                )
            }
        }
    }
}
