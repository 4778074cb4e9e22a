package ru.syvano.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBg
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldPanel
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/**
 * Length of the resend cooldown in seconds; it is both the starting value of the code step's
 * countdown and the value a resend resets it to.
 */
private const val RESEND_COOLDOWN_SEC = 60

/**
 * Picks one of two steps from showCode: the phone step when false, the code step when true. Phone
 * and code text are owned by the caller and flow back only through onPhoneChange and onCodeChange,
 * so this composable holds no input state of its own.
 */
@Composable
fun LoginScreen(
    state: AuthState,
    showCode: Boolean,
    phone: String,
    code: String,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onRequestCode: (String) -> Unit,
    onLogin: (String, String) -> Unit,
    @Suppress("UNUSED_PARAMETER") onError: () -> Unit,
    onResend: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    // Remembered at this level and handed to CodeStep so the effect below and the code field's
    // modifier refer to the same requester.
    val codeFocus = remember { FocusRequester() }

    if (!showCode) {
        PhoneStep(
            state = state,
            phone = phone,
            onPhoneChange = onPhoneChange,
            onRequestCode = onRequestCode,
            onBack = onBack,
        )
    } else {
        // Keyed on Unit, so it runs once each time the code branch enters composition, including
        // after going back to the phone step and returning. Effects run after the composition is
        // applied, so CodeStep's focusRequester modifier is already attached when focus is
        // requested.
        LaunchedEffect(Unit) { codeFocus.requestFocus() }
        CodeStep(
            state = state,
            phone = phone,
            code = code,
            onCodeChange = onCodeChange,
            onLogin = onLogin,
            codeFocusRequester = codeFocus,
            onResend = onResend,
        )
    }
}

/**
 * Shared by both text fields so the phone and code inputs look the same. The container is
 * goldPanel at 12% alpha whether or not the field is focused, so only the border and label colors
 * change on focus.
 */
@Composable
private fun lfColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textPrimary,
    unfocusedTextColor = textPrimary,
    focusedBorderColor = goldBright,
    unfocusedBorderColor = goldPanel,
    focusedLabelColor = goldBright,
    unfocusedLabelColor = textMuted,
    focusedContainerColor = goldPanel.copy(alpha = 0.12f),
    unfocusedContainerColor = goldPanel.copy(alpha = 0.12f),
)

@Composable
private fun PhoneStep(
    state: AuthState,
    phone: String,
    onPhoneChange: (String) -> Unit,
    onRequestCode: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Used to clear focus, which closes the soft keyboard, before a request is sent from either
    // the keyboard action or the button.
    val focus = LocalFocusManager.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(goldBg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(80.dp))

        Text(
            "MILANA",
            color = gold,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 6.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Messenger",
            color = textMuted,
            fontSize = 14.sp,
            letterSpacing = 2.sp,
        )

        Spacer(Modifier.height(60.dp))

        Text("Вход по SMS", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))

        // On Done, every non-digit is removed and exactly 11 digits are required. For example, "+7
        // (900) 123-45-67" becomes "79001234567", which has length 11, so the request goes out.
        // The phone string passed on is the one as typed, not the stripped digits. Unlike the
        // button below, this path does not check isLoading.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChange,
            label = { Text("Номер телефона", color = textMuted) },
            placeholder = { Text("70000000000", color = goldPanel) },
            leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null, tint = goldBright) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                focus.clearFocus()
                if (Regex("\\D").replace(phone, "").length == 11) onRequestCode(phone)
            }),
            colors = lfColors(),
        )

        // The error line is composed only while state.error is non-null, so clearing the error
        // removes the line instead of leaving an empty gap.
        state.error?.let { err ->
            Text(
                err,
                color = errorRed,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        Spacer(Modifier.height(24.dp))

        // Enabled by the same 11-digit rule as the keyboard action, and also disabled while a
        // request is loading.
        Button(
            onClick = {
                focus.clearFocus()
                onRequestCode(phone)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !state.isLoading && Regex("\\D").replace(phone, "").length == 11,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = gold),
        ) {
            // While loading, a spinner takes the place of the label; the button keeps its fixed
            // 52.dp height, so the layout does not jump.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = bgMain,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Получить код", color = bgMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.weight(1f))

        // The only way back from this step. It calls the caller's onBack, which defaults to doing
        // nothing.
        TextButton(onClick = onBack) {
            Text("Назад", color = goldBright, fontSize = 16.sp)
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun CodeStep(
    state: AuthState,
    phone: String,
    code: String,
    onCodeChange: (String) -> Unit,
    onLogin: (String, String) -> Unit,
    codeFocusRequester: FocusRequester,
    onResend: () -> Unit,
) {
    val focus = LocalFocusManager.current
    // Remembered inside CodeStep, so the countdown starts again at RESEND_COOLDOWN_SEC each time
    // the code step enters composition.
    var resendLeft by remember { mutableStateOf(RESEND_COOLDOWN_SEC) }

    // The effect is keyed on resendLeft, so each decrement cancels this coroutine and starts a new
    // one. The old loop is cancelled at its next delay, which gives one tick per second: 60 → 59 →
    // … → 0. At 0 the loop body never runs and the countdown stops. Setting the value back to 60
    // restarts it.
    LaunchedEffect(resendLeft) {
        while (resendLeft > 0) {
            delay(1000)
            resendLeft--
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(goldBg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(80.dp))

        Text(
            "MILANA",
            color = gold,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 6.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Messenger",
            color = textMuted,
            fontSize = 14.sp,
            letterSpacing = 2.sp,
        )

        Spacer(Modifier.height(60.dp))

        Text("Код из SMS", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Shows the phone exactly as it was entered on the previous step, without digit stripping.
        Text(
            "Отправлено на номер $phone",
            color = textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))

        // The NumberPassword keyboard hides the typed characters. On Done, login is attempted only
        // when the code has exactly 4 characters; any other length just closes the keyboard.
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            label = { Text("Код", color = textMuted) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(codeFocusRequester),
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                focus.clearFocus()
                if (code.length == 4) onLogin(phone, code)
            }),
            colors = lfColors(),
        )

        state.error?.let { err ->
            Text(
                err,
                color = errorRed,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        Spacer(Modifier.height(24.dp))

        // Same 4-character rule as the keyboard action, and additionally blocked while
        // state.isLoading is true.
        Button(
            onClick = {
                focus.clearFocus()
                onLogin(phone, code)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !state.isLoading && code.length == 4,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = gold),
        ) {
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = bgMain,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Войти", color = bgMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(8.dp))

        // The reset happens before onResend. Because the value changes, the keyed effect above
        // restarts and the button is disabled again for a full cooldown. It is enabled only once
        // the countdown reaches 0 and nothing is loading.
        TextButton(
            onClick = {
                resendLeft = RESEND_COOLDOWN_SEC
                onResend()
            },
            enabled = !state.isLoading && resendLeft <= 0,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While the cooldown runs, the label includes the remaining seconds, for example
            // "…через 42 с"; at 0 it drops the number.
            Text(
                if (resendLeft > 0) "Отправить код повторно через $resendLeft с"
                else "Отправить код повторно",
                color = textMuted,
                fontSize = 14.sp,
            )
        }
    }
}
