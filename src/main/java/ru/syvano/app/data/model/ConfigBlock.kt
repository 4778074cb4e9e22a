/*
 * Describes one configuration block, identified by its type, that can nest a list of
 * ConfigBlockItem entries.
 */
package ru.syvano.app.data.model

data class ConfigBlock(
    val type: String = "",
    val title: String? = null,
    val subtitle: String? = null,
    val text: String? = null,
    val url: String? = null,
    val items: List<ConfigBlockItem>? = null
)
