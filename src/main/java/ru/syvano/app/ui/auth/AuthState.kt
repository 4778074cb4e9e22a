/*
 * Immutable snapshot of authentication state, with defaults that make AuthState() idle and logged
 * out.
 */
package ru.syvano.app.ui.auth

/**
 * All properties are val, so each change needs a copy() call.
 */
data class AuthState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isLoggedIn: Boolean = false,
    val needPin: Boolean = false,
    val needBiometric: Boolean = false,
    val token: String = "",
    val checked: Boolean = false,
    val smsSent: Boolean = false,
    val phone: String = ""
)
