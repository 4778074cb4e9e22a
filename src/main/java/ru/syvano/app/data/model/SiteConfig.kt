/*
 * Wraps an optional list of ConfigBlock entries, defaulting to null rather than an empty list.
 */
package ru.syvano.app.data.model

data class SiteConfig(
    val blocks: List<ConfigBlock>? = null
)
