/*
 * Immutable value holding a background variant name, opacity and blur, each with a default.
 */
package ru.syvano.app.ui.theme

data class BackgroundSettings(
    val variant: String = "standart",
    val alpha: Float = 0.65f,
    val blur: Float = 12f
)
