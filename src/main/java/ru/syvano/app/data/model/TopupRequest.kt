/*
 * Request pairing a contact string with an integer amount, which defaults to zero.
 */
package ru.syvano.app.data.model

data class TopupRequest(val contact: String = "", val amount: Int = 0)
