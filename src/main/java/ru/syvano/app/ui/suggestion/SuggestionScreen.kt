package ru.syvano.app.ui.suggestion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.ui.components.iOSInlineHeader
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldPanel
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/** A suggestion to the team: the text, screenshots to attach or remove, and send; sent, it goes back. */
@Composable
fun SuggestionScreen(
    navController: NavController,
    viewModel: SuggestionViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // An unreadable picture is dropped without a word, like the avatar picker does.
        scope.launch { readPhoto(context, uri, "screenshot_${state.photos.size + 1}.jpg")?.let(viewModel::addPhoto) }
    }
    LaunchedEffect(state.sent) {
        if (state.sent) {
            Toast.makeText(context, "Спасибо! Предложение отправлено", Toast.LENGTH_SHORT).show()
            navController.popBackStack()
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        iOSInlineHeader(title = "Предложение по развитию", onBack = { navController.popBackStack() })
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = state.text,
                onValueChange = viewModel::setText,
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                placeholder = { Text("Расскажите, что улучшить", color = textMuted) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = goldBright,
                    unfocusedBorderColor = goldPanel,
                    focusedContainerColor = goldPanel.copy(alpha = 0.12f),
                    unfocusedContainerColor = goldPanel.copy(alpha = 0.12f),
                ),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.photos) { photo ->
                    Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp))) {
                        Image(photo.bitmap.asImageBitmap(), photo.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        Icon(
                            Icons.Default.Close, contentDescription = "Убрать", tint = textPrimary,
                            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp)
                                .clip(CircleShape).background(bgMain.copy(alpha = 0.7f))
                                .clickable { viewModel.removePhoto(photo) },
                        )
                    }
                }
                item {
                    Box(
                        Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, glassBorder, RoundedCornerShape(12.dp))
                            .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Добавить скриншот", tint = gold)
                    }
                }
            }
            state.error?.let { Text(it, color = errorRed, fontSize = 14.sp) }
            Button(
                onClick = viewModel::send,
                enabled = !state.isSending,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold),
            ) {
                if (state.isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = bgMain, strokeWidth = 2.dp)
                } else {
                    Text("Отправить", color = bgMain, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** The picture at [uri] as a photo to attach: the bitmap for the preview and a JPEG data URI to upload. */
private suspend fun readPhoto(context: Context, uri: Uri, name: String): SuggestionPhoto? = withContext(Dispatchers.IO) {
    val bitmap = runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        ?: return@withContext null
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    SuggestionPhoto(bitmap, "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), name)
}
