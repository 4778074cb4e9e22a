/*
 * Holds a success flag and a count, defaulting to false and zero.
 */
package ru.syvano.app.data.model

data class CandleResponse(val ok: Boolean = false, val candles: Int = 0)
