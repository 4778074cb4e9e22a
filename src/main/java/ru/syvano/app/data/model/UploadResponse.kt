/*
 * Uploaded-file reply with url, name, type and a Long size; every field has a default.
 */
package ru.syvano.app.data.model

data class UploadResponse(val url: String = "", val name: String = "", val size: Long = 0, val type: String = "")
