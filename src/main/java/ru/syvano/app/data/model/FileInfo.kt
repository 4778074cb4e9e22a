/*
 * File metadata whose media-kind flags test the MIME type's prefix, so an empty type makes all
 * three false.
 */
package ru.syvano.app.data.model

data class FileInfo(
    val url: String = "",
    val name: String = "",
    val size: Long = 0,
    val type: String = ""        // MIME
) {
    val isImage: Boolean get() = type.startsWith("image/")
    val isAudio: Boolean get() = type.startsWith("audio/")
    val isVideo: Boolean get() = type.startsWith("video/")
}
