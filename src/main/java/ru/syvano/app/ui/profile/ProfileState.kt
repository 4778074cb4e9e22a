/*
 * Holds the profile screen's state: the loaded profile, its devices, the local device id, and the
 * loading, logout, saved and error status values.
 */
package ru.syvano.app.ui.profile

import ru.syvano.app.data.model.ClientProfile
import ru.syvano.app.data.model.Device

data class ProfileState(
    /** Идентификатор текущего устройства */
    val localDeviceId: String? = null,
    val isLoading: Boolean = true,
    val profile: ClientProfile? = null,
    val devices: List<Device> = emptyList(),
    val error: String? = null,
    val isLoggingOut: Boolean = false,
    val saved: Boolean = false
)
