/*
 * Wraps a required fingerprint string, which has no default value.
 */
package ru.syvano.app.data.model

data class DeviceLoginRequest(
    val fingerprint: String
)
