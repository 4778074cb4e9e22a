/*
 * One entry in a ConfigBlock's items list. Every field is optional and defaults to null.
 */
package ru.syvano.app.data.model

data class ConfigBlockItem(
    val title: String? = null,
    val description: String? = null,
    val url: String? = null,
    val icon: String? = null,
    val value: String? = null
)
