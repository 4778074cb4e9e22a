package ru.syvano.app.ui.suggestion

/**
 * The suggestion form: its text, the attached screenshots, and how sending went.
 */
data class SuggestionState(
    val text: String = "",
    val photos: List<SuggestionPhoto> = emptyList(),
    val isSending: Boolean = false,
    val sent: Boolean = false,
    val error: String? = null
)
