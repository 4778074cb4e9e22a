/*
 * Collects a new four-digit PIN on a Compose screen with two digit-only fields, one for entry and
 * one for confirmation, held in remembered state along with an optional error message. Both the
 * keyboard Done action on the confirmation field and the save button check that the two values
 * match, then hand the PIN to onSetPin or set the error text shown under the fields. The save
 * button is enabled only once both fields hold four characters. onBack is passed straight to the
 * header.
 */
package ru.syvano.app.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.ui.components.iOSInlineHeader
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldPanel
import ru.syvano.app.ui.theme.textPrimary

@Composable
fun SetPinScreen(
    onBack: () -> Unit = {},
    onSetPin: (String) -> Unit = {}
) {
    // Remembered state survives recomposition but not leaving the composition, so reopening the
    // screen starts with empty fields and no error.
    var pin by remember { mutableStateOf("") }
    var pinConfirm by remember { mutableStateOf("") }
    // Null means no message is shown; once set, it keeps its text while the user edits, and only a
    // later validation with a different result replaces it.
    var error by remember { mutableStateOf<String?>(null) }
    // Used to clear focus before validating, which also dismisses the on-screen keyboard.
    val focusManager = LocalFocusManager.current

    // A transparent container lets whatever is drawn behind the screen show through the Scaffold.
    Scaffold(
        topBar = {
            iOSInlineHeader(title = "Настроить PIN-код", onBack = onBack, modifier = Modifier.statusBarsPadding())
        },
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(40.dp))
            Icon(
                Icons.Default.Lock,
                null,
                Modifier.size(64.dp),
                tint = gold
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Введите 4-значный PIN",
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(32.dp))

            // Built once per composition and shared by both fields so they look the same; the wide
            // letter spacing spreads the four digits across the 200 dp field.
            val pinTextStyle = LocalTextStyle.current.copy(
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 16.sp,
                textAlign = TextAlign.Center
            )
            val pinColors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedContainerColor = goldPanel.copy(alpha = 0.12f),
                unfocusedContainerColor = goldPanel.copy(alpha = 0.12f),
                focusedBorderColor = goldBright,
                unfocusedBorderColor = goldPanel
            )
            // The length check runs on the raw input before filtering. Typing "12a4" passes the
            // check and stores "124", while pasting "12345" fails it and leaves pin unchanged.
            OutlinedTextField(
                value = pin,
                onValueChange = { if (it.length <= 4) pin = it.filter { c -> c.isDigit() } },
                modifier = Modifier.width(200.dp),
                textStyle = pinTextStyle,
                placeholder = { Text("0000") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true,
                colors = pinColors
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The Done action validates without the button, so the PIN can be saved straight from
            // the keyboard.
            OutlinedTextField(
                value = pinConfirm,
                onValueChange = { if (it.length <= 4) pinConfirm = it.filter { c -> c.isDigit() } },
                modifier = Modifier.width(200.dp),
                textStyle = pinTextStyle,
                placeholder = { Text("0000") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        focusManager.clearFocus()
                        if (pin.length == 4 && pin == pinConfirm) onSetPin(pin)
                        else if (pin != pinConfirm) error = "PIN-коды не совпадают"
                    }
                ),
                singleLine = true,
                colors = pinColors
            )
            // The spacer sits inside the let block, so no gap is left when there is no error.
            error?.let { err ->
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = err, color = errorRed, fontSize = 14.sp)
            }
            Spacer(modifier = Modifier.height(32.dp))
            // Clearing focus first closes the keyboard, then the when block checks length before
            // equality, so a short PIN reports the length message rather than a mismatch.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    when {
                        pin.length != 4 -> error = "PIN должен быть 4 цифры"
                        pin != pinConfirm -> error = "PIN-коды не совпадают"
                        else -> onSetPin(pin)
                    }
                },
                modifier = Modifier.width(200.dp).height(48.dp),
                enabled = pin.length == 4 && pinConfirm.length == 4,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = gold
                )
            ) { Text("Сохранить", fontWeight = FontWeight.Bold) }
        }
    }
}
