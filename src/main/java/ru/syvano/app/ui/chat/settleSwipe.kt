package ru.syvano.app.ui.chat

import kotlin.math.abs

/**
 * Reply fires only past the threshold in either direction; offset always animates back.
 */
internal suspend fun SwipeReplyState.settleSwipe(swipeThreshold: Float, onSwipeReply: () -> Unit) { if (abs(this.offsetX.value) > swipeThreshold) { onSwipeReply() }; this.offsetX.animateTo(0f) }
