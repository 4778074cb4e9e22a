/*
 * Bundles suggestion text with a list of photo URL strings, both empty by default.
 */
package ru.syvano.app.data.model

data class SuggestBody(
    val text: String = "",
    val photoUrls: List<String> = emptyList()
)
