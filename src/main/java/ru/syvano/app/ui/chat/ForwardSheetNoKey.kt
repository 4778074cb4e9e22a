package ru.syvano.app.ui.chat

import kotlin.jvm.internal.Lambda

/**
 * Key callback that always returns null, so rows get no explicit key.
 */
object ForwardSheetNoKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
