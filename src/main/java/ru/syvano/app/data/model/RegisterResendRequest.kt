/*
 * Wraps one id string, with equality and copy generated by the data class.
 */
package ru.syvano.app.data.model

data class RegisterResendRequest(val id: String = "")
