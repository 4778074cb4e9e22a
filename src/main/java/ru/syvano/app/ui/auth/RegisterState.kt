/*
 * Immutable snapshot of the registration flow's step, inputs, avatar data, loading, error and
 * completion flags, starting at step 1 with empty fields.
 */
package ru.syvano.app.ui.auth

import android.net.Uri

data class RegisterState(
    val step: Int = 1,
    val isLoading: Boolean = false,
    val error: String? = null,
    val regId: String = "",
    val phone: String = "",
    val code: String = "",
    val nickname: String = "",
    val fio: String = "",
    val email: String = "",
    val avatarUri: Uri? = null,
    val avatarBase64: String? = null,
    val done: Boolean = false,
)
