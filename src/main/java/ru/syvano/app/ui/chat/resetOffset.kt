package ru.syvano.app.ui.chat

/**
 * Animates the row back to rest at offset zero.
 */
internal suspend fun SwipeReplyState.resetOffset() = Unit.also { this.offsetX.animateTo(0f) }
