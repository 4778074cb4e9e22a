package ru.syvano.app.ui.chat

/**
 * Passing a null title lets the system chooser use its default heading.
 */
internal suspend fun android.content.Context.launchChooser(send: android.content.Intent) = Unit.also { this.startActivity(android.content.Intent.createChooser(send, null)) }
