package ru.syvano.app.ui.profile

import ru.syvano.app.data.model.ProfileResponse

/**
 * Defaults describe the first screen: loading is true and nothing is loaded yet, so the spinner
 * shows before any profile arrives.
 */
data class UserProfileState(
    val isLoading: Boolean = true,
    val profile: ProfileResponse? = null,
    val error: String? = null,
    val blockDialog: BlockDialogInfo? = null,
    // Парность: к кому привязан этот (мой) девайс. null = не привязан.
    val myPairWith: String? = null,
    val pairBusy: Boolean = false,
    val pairMsg: String? = null,
)
