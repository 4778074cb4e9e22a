/*
 * Holds a capsule draft's fields; defaults are empty text, null editTs, openAt zero and preview
 * on.
 */
package ru.syvano.app.ui.chat

internal data class CapsuleDraft(
    val editTs: Long? = null,
    val text: String = "",
    val openAt: Long = 0L,
    val preview: Boolean = true,
)
