/*
 * Reads an image from a content URI, passes it through scaleBitmap with 400, JPEG-encodes it at
 * quality 80, and hands the bitmap, the URI and a base64 data URI to the caller on the main
 * dispatcher. isProcessing goes false after success, after a null decode and after any caught
 * Exception.
 */
package ru.syvano.app.ui.auth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAvatar(
    context: Context,
    uri: Uri,
    onAvatarUriSet: (Uri) -> Unit,
    onAvatarBase64Set: (String?) -> Unit,
    avatarBitmap: MutableState<Bitmap?>,
    isProcessing: MutableState<Boolean>,
) {
    try {
        // A null stream, or data BitmapFactory cannot decode, yields null, so nothing is
        // published.
        val original = context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
        if (original != null) {
            // Scale down and encode as a JPEG data URI
            val scaled = scaleBitmap(original, 400)
            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            // NO_WRAP keeps the base64 text on one line inside the data URI.
            val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            withContext(Dispatchers.Main) {
                avatarBitmap.value = scaled
                onAvatarUriSet(uri)
                onAvatarBase64Set("data:image/jpeg;base64,$base64")
            }
        }
    } catch (e: Exception) {
        // Ignore errors; the processing flag is reset below
    }
    isProcessing.value = false
}
