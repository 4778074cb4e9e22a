package ru.syvano.app.ui.suggestion

import android.graphics.Bitmap

// Приложенный к предложению скриншот: [bitmap] показывается как превью,
// [dataUri] — то же изображение в виде data URI.
data class SuggestionPhoto(
    val bitmap: Bitmap,
    val dataUri: String,
    val name: String,
)
