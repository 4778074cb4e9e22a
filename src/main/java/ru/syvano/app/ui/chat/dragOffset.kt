package ru.syvano.app.ui.chat

/**
 * Snaps without animation; e.g. 170 plus 30 is clamped to 180.
 */
internal suspend fun SwipeReplyState.dragOffset(dragAmount: Float) = Unit.also { this.offsetX.snapTo(((this.offsetX.value + dragAmount)).coerceIn(-180f, 180f)) }
