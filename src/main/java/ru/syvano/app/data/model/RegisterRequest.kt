/*
 * Wraps a single phone string, defaulted so the class can be built with no arguments.
 */
package ru.syvano.app.data.model

data class RegisterRequest(val phone: String = "")
