/*
 * Holds the privacy screen's status flags and six privacy strings, each defaulting to "all".
 * isLoading starts true.
 */
package ru.syvano.app.ui.profile

data class PrivacyState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
    val fio: String = "all",
    val gender: String = "all",
    val birthDate: String = "all",
    val city: String = "all",
    val website: String = "all",
    val bio: String = "all"
)
