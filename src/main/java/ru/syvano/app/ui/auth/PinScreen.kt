/*
 * Shows a PIN entry screen that collects exactly four digits and passes them to onVerify, while
 * AuthState supplies the error text and the loading flag. The typed PIN lives only in this
 * composable's remembered state, and the caller receives it only when the keyboard Done action or
 * the confirm button fires with four digits. Focus is requested on first composition, so the
 * numeric field is active at once. The screen only displays state.isLoading and state.error and
 * never changes them.
 */
package ru.syvano.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBg
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldPanel
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

@Composable
fun PinScreen(
    state: AuthState,
    onVerify: (String) -> Unit,
    onError: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so the typed digits are kept across
    // recompositions but reset when the composable leaves composition or the activity is
    // recreated.
    var pin by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val requester = remember { FocusRequester() }

    // With a Unit key the effect runs only once, when the screen enters composition. It works only
    // because the same requester is attached to the text field through focusRequester below.
    LaunchedEffect(Unit) { requester.requestFocus() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(goldBg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(120.dp))

        Text("PIN-код", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("Введите 4-значный PIN-код", color = textMuted, fontSize = 14.sp)
        Spacer(Modifier.height(40.dp))

        // Mirrors the button below: Done clears focus and submits only with four digits.
        OutlinedTextField(
            value = pin,
            onValueChange = { v ->
                if (v.length <= 4) pin = v.filter { it.isDigit() }
            },
            modifier = Modifier
                .width(200.dp)
                .focusRequester(requester),
            textStyle = LocalTextStyle.current.copy(
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 16.sp,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    if (pin.length == 4) onVerify(pin)
                }
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedContainerColor = goldPanel.copy(alpha = 0.12f),
                unfocusedContainerColor = goldPanel.copy(alpha = 0.12f),
                focusedBorderColor = goldBright,
                unfocusedBorderColor = goldPanel,
            ),
        )

        Spacer(Modifier.height(24.dp))

        // Nothing is shown when error is null, so the 16.dp gap below the message appears only
        // together with an error.
        state.error?.let { err ->
            Text(err, color = errorRed, fontSize = 14.sp, modifier = Modifier.padding(bottom = 16.dp))
        }

        Button(
            onClick = {
                focusManager.clearFocus()
                if (pin.length == 4) onVerify(pin)
            },
            modifier = Modifier
                .width(200.dp)
                .height(48.dp),
            enabled = !state.isLoading && pin.length == 4,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = gold)
        ) {
            // While loading, the 20.dp spinner replaces the label inside the 48.dp-high button, so
            // the button does not change height.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = bgMain,
                    strokeWidth = 2.dp
                )
            } else {
                Text("Подтвердить", color = bgMain, fontWeight = FontWeight.Bold)
            }
        }
    }
}
