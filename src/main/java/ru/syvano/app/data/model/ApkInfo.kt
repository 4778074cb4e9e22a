/*
 * Describes a downloadable APK build: its version, download URL, size and SHA-256 checksum.
 */
package ru.syvano.app.data.model

data class ApkInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val updatedAt: String? = null
)
