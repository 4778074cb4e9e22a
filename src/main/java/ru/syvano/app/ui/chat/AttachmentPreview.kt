package ru.syvano.app.ui.chat

import android.net.Uri

/**
 * One picked attachment shown before sending; the file name is required, while mimeType may be
 * null.
 */
internal data class AttachmentPreview(
    val uri: Uri,
    val mimeType: String?,
    val fileName: String,
    val sizeBytes: Long,
)
