/*
 * Holds the SMS login form's phone and code text and passes it to LoginScreen, which shows the
 * code field once authState.smsSent is true. Both values survive configuration changes through
 * rememberSaveable, and requests and login go straight to the caller's callbacks.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import ru.syvano.app.ui.auth.AuthState
import ru.syvano.app.ui.auth.LoginScreen

/**
 * Экран входа по SMS.
 */
@Composable
fun NavGraphLoginEntry(
    authState: AuthState,
    onSmsLoginRequest: (String) -> Unit,
    onSmsLogin: (String, String) -> Unit,
    onError: () -> Unit,
    onNavigateToRegister: () -> Unit,
) {
    val phoneState = rememberSaveable { mutableStateOf("") }
    val smsCodeState = rememberSaveable { mutableStateOf("") }
    val phone = phoneState.value
    val smsCode = smsCodeState.value
    // Keeps only digits, at most 11, so "+7 (912) 345-67-89" is stored as 79123456789.
    val onPhoneChanged = remember(phoneState) { { v: String -> phoneState.value = v.filter { it.isDigit() }.take(11) } }
    // The code is capped at 4 digits, so pasting "12-345" leaves 1234.
    val onSmsCodeChanged = remember(smsCodeState) { { v: String -> smsCodeState.value = v.filter { it.isDigit() }.take(4) } }
    // Reads phoneState at call time rather than capturing phone, so the lambda stays stable across
    // recompositions yet sends the current number.
    val onResend = remember(onSmsLoginRequest, phoneState) {
        { onSmsLoginRequest(phoneState.value) }
    }
    // Back here leads to registration, not to a previous screen.
    LoginScreen(
        state = authState,
        showCode = authState.smsSent,
        phone = phone,
        code = smsCode,
        onPhoneChange = onPhoneChanged,
        onCodeChange = onSmsCodeChanged,
        onRequestCode = onSmsLoginRequest,
        onLogin = onSmsLogin,
        onError = onError,
        onResend = onResend,
        onBack = onNavigateToRegister,
    )
}
