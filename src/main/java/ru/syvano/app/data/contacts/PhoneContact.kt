package ru.syvano.app.data.contacts

/** Один контакт с номером телефона. */
data class PhoneContact(
    val id: Long,
    val name: String,        // отображаемое имя (или нормализованный номер, если имени нет)
    val number: String,      // как в телефоне
    val normalized: String   // только цифры (для сравнения)
)
