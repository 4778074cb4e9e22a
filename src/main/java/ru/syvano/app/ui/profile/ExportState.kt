/*
 * Snapshot of export progress: in progress, finished with a file, or failed.
 */
package ru.syvano.app.ui.profile

import java.io.File

data class ExportState(
    val isExporting: Boolean = false,
    val done: Boolean = false,
    val file: File? = null,
    val error: String? = null
)
