package ru.syvano.app.ui.chat

import android.net.Uri

/**
 * Private to this file, so other files in the package cannot use it; the file name is required,
 * while mimeType may be null.
 */
private data class AttachmentPreview(
    val uri: Uri,
    val mimeType: String?,
    val fileName: String,
    val sizeBytes: Long,
)
