/*
 * PIN check request: pin must always be given, while fingerprint defaults to empty.
 */
package ru.syvano.app.data.model

data class VerifyPinRequest(val pin: String, val fingerprint: String = "")
