package ru.syvano.app.data.model

/** Тело крэш-репорта. */
data class CrashLogBody(
    val stack: String = "",
    val device: String = ""
)
