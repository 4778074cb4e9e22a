package ru.syvano.app.data.model

/** Первое непустое из ника пары, никнейма и ФИО, иначе «Пользователь». */
fun pairDisplayName(pairNick: String?, nickname: String?, fio: String?): String =
    pairNick?.takeIf { it.isNotBlank() }
        ?: nickname?.takeIf { it.isNotBlank() }
        ?: fio?.takeIf { it.isNotBlank() }
        ?: "Пользователь"
