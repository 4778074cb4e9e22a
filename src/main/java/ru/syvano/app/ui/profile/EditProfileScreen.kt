/*
 * Edits the signed-in user's profile through ProfileViewModel. The text fields are local Compose
 * state seeded from state.profile, and their values reach the view model only when Save is
 * pressed. A picked photo is shrunk, encoded and sent straight to updateAvatar without waiting for
 * Save. The view model reports back through isLoading, error and saved. Saved triggers onSaved,
 * and the error is cleared just before each save.
 */
package ru.syvano.app.ui.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.data.model.ProfileUpdate
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldPanel
import ru.syvano.app.ui.theme.textPrimary
import ru.syvano.app.ui.theme.textSecondary

/** Edits the own profile; a successful save hands over to onSaved. The name (fio) is read-only. */
@Composable
fun EditProfileScreen(
    onBack: () -> Unit = {},
    onSaved: () -> Unit = {},
    viewModel: ProfileViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    // p stays null until the view model holds a profile. Every read below falls back to an empty
    // value, and Save stays disabled meanwhile.
    val p = state.profile
    // Keyed on the token, so the fields fill once the profile arrives and a later reload (after
    // an avatar change) keeps what the user typed.
    var nickname by remember(p?.token) { mutableStateOf(p?.nickname ?: "") }
    var bio by remember(p?.token) { mutableStateOf(p?.bio ?: "") }
    var city by remember(p?.token) { mutableStateOf(p?.city ?: "") }
    var website by remember(p?.token) { mutableStateOf(p?.website ?: "") }
    var gender by remember(p?.token) { mutableStateOf(p?.gender ?: "") }
    var birthDate by remember(p?.token) { mutableStateOf(p?.birthDate ?: "") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on saved, so onSaved fires when the flag turns true. It also fires at once if the
    // screen opens while saved is already true.
    LaunchedEffect(state.saved) { if (state.saved) onSaved() }

    // The picked image is scaled to 512 px and sent as a JPEG data URI, as registration does.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The scope belongs to this screen's composition, so leaving the screen cancels an image
        // that is still being processed.
        scope.launch {
            // Decoding, scaling and encoding run on the IO dispatcher, off the main thread. A null
            // result means nothing is uploaded.
            val dataUri = withContext(Dispatchers.IO) {
                // openInputStream can return null, and decodeStream returns null for data it
                // cannot decode. Either case ends the block with null.
                val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    ?: return@withContext null
                // k shrinks the longer side to 512. For example, 2048×1024 gives k = 0.25 and a
                // 512×256 bitmap. A 400×300 image gives k ≈ 1.28, which is not below 1, so small
                // images are never enlarged.
                val k = 512f / maxOf(bitmap.width, bitmap.height)
                val scaled = if (k < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * k).toInt(), (bitmap.height * k).toInt(), true) else bitmap
                val out = ByteArrayOutputStream()
                // Quality 80 lowers the payload size. NO_WRAP keeps the Base64 text free of line
                // breaks, so the data URI stays a single string.
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
                "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
            // Only a successful encode reaches the view model. A failed open or decode is dropped
            // without any message to the user.
            dataUri?.let { viewModel.updateAvatar(it) }
        }
    }

    // One colour set is shared by all six fields, so they look alike whether focused or not.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary,
        unfocusedTextColor = textPrimary,
        focusedContainerColor = goldPanel.copy(alpha = 0.12f),
        unfocusedContainerColor = goldPanel.copy(alpha = 0.12f),
        focusedBorderColor = goldBright,
        unfocusedBorderColor = goldPanel,
        focusedLabelColor = goldBright,
        unfocusedLabelColor = textSecondary
    )

    Column(Modifier.fillMaxSize()) {
        iOSNavHeader("Редактирование профиля", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no profile yet, the avatar gets an empty token and "?" as its name. The whole
            // avatar is the tap target that opens the picker.
            Avatar(p?.token ?: "", p?.hasAvatar ?: false, p?.fio ?: "?", 96.dp,
                Modifier.clickable {
                    // ImageOnly limits the system picker to images.
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                })
            Spacer(Modifier.height(8.dp))
            Text("Сменить фото", color = gold, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // fio is shown as plain text rather than as a field, and the update sent on save does
            // not include it.
            Text(p?.fio ?: "", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Each Triple pairs a label with the current value and a setter lambda, so one loop
            // draws all six fields. The list order is the on-screen order.
            for ((label, value, set) in listOf<Triple<String, String, (String) -> Unit>>(
                Triple("Никнейм", nickname) { nickname = it },
                Triple("Город", city) { city = it },
                Triple("Сайт", website) { website = it },
                Triple("Пол", gender) { gender = it },
                Triple("Дата рождения", birthDate) { birthDate = it },
                Triple("О себе", bio) { bio = it }
            )) {
                // Only the "О себе" field may wrap onto several lines. The check compares label
                // text, so renaming that label changes this behaviour.
                OutlinedTextField(value, set, Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    label = { Text(label) }, colors = colors, singleLine = label != "О себе")
            }
            // The error stays until the next save clears it through clearError.
            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = errorRed, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            // On save, gender and birthDate become null when they are blank after trimming. The
            // other four fields are sent as trimmed strings, which may be empty. The button stays
            // disabled until a profile exists and while isLoading is true.
            Button(
                onClick = {
                    viewModel.clearError()
                    viewModel.updateProfile(ProfileUpdate(
                        gender = gender.trim().ifEmpty { null },
                        birthDate = birthDate.trim().ifEmpty { null },
                        nickname = nickname.trim(),
                        city = city.trim(),
                        website = website.trim(),
                        bio = bio.trim()
                    ))
                },
                enabled = p != null && !state.isLoading,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bgMain)
            ) {
                // The spinner replaces the label inside the same 50 dp button while the save is in
                // progress.
                if (state.isLoading) CircularProgressIndicator(Modifier.size(20.dp), color = bgMain, strokeWidth = 2.dp)
                else Text("Сохранить", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
