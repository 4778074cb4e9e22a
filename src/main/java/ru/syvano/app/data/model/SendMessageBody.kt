/*
 * Carries an outgoing message's text, optional file, reply target and sealing options, with
 * sealedUntil defaulting to zero and both flags to false.
 */
package ru.syvano.app.data.model

data class SendMessageBody(
    val text: String = "",
    val file: FileInfo? = null,
    val replyTo: Long? = null,
    val whisper: Boolean = false,
    val forwardedFrom: String? = null,
    val sealedUntil: Long = 0,
    val sealedPreview: Boolean = false
)
