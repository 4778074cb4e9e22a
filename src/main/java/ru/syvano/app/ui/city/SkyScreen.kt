/*
 * Shows remembered people as stars placed over a background image, with a header, a total count,
 * an error line, a loading spinner and, for the tapped star, a card for lighting a candle. The
 * view model's state supplies the stars, total, error and loading flag; only the picked star's id
 * is held locally. Tapping a star toggles that id, the card looks the star up again in the current
 * list on each recomposition, and its candle button hands the star's id to the view model.
 * Everything sits in one Box, so later children (header, spinner, card) are drawn over the stars.
 */
package ru.syvano.app.ui.city

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.R
import ru.syvano.app.data.model.SkyStar
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/**
 * The sky of remembered people: each star sits at its x/y (fractions of the sky's width and
 * height); a tap shows who it is, and a candle can be lit for them.
 */
@Composable
fun SkyScreen(
    onBack: () -> Unit,
    viewModel: SkyViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Kept by id, so the card shows the star's fresh candle count after a candle.
    var pickedId by remember { mutableStateOf<String?>(null) }
    // If the picked id is no longer in the list, picked becomes null and the card disappears while
    // pickedId stays set.
    val picked = state.stars.firstOrNull { it.id == pickedId }
    Box(Modifier.fillMaxSize().background(bgMain)) {
        Image(painterResource(R.drawable.bg_sky), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        // maxWidth and maxHeight here are the full screen's, and they turn each star's fractions
        // into offsets.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            state.stars.forEach { star ->
                val selected = star.id == pickedId
                Icon(
                    Icons.Default.Star,
                    contentDescription = star.nick,
                    tint = if (selected) goldBright else gold.copy(alpha = 0.8f),
                    modifier = Modifier
                        .offset(maxWidth * star.x.toFloat() - 14.dp, maxHeight * star.y.toFloat() - 14.dp)
                        .size(if (selected) 34.dp else 28.dp)
                        .clickable { pickedId = if (selected) null else star.id },
                )
            }
        }
        // statusBarsPadding keeps the header below the status bar, while the stars are laid out
        // over the whole screen behind it.
        Column(Modifier.statusBarsPadding()) {
            Row(Modifier.height(52.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBackIosNew, contentDescription = "Назад", tint = gold, modifier = Modifier.size(20.dp))
                }
                Text("Небо памяти", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // The count is state.total as given, not counted from the stars drawn here.
            Text("Звёзд: ${state.total}", color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp))
            // Shown only while the state carries an error; stars already in the state stay drawn
            // behind it.
            state.error?.let { Text(it, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, top = 4.dp)) }
        }
        // Centred over the sky without hiding the stars or the card.
        if (state.isLoading) CircularProgressIndicator(color = gold, modifier = Modifier.align(Alignment.Center))
        // Added last so the card draws above everything; inside onCandle, it still refers to the
        // picked star.
        picked?.let { StarCard(it, onCandle = { viewModel.lightCandle(it.id) }, modifier = Modifier.align(Alignment.BottomCenter)) }
    }
}

@Composable
private fun StarCard(star: SkyStar, onCandle: () -> Unit, modifier: Modifier) {
    // One shape serves clip and border, so the fill and outline share the 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    // The first 16dp padding, applied before clip, leaves a margin around the card; the padding
    // after the border pads the content inside it.
    Column(
        modifier.fillMaxWidth().padding(16.dp).clip(shape).background(goldBgDeep.copy(alpha = 0.92f))
            .border(1.dp, glassBorder, shape).padding(16.dp)
    ) {
        Text(star.nick, color = goldBright, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // born and passed are printed exactly as they are stored, joined by a dash.
        Text("${star.born} — ${star.passed}", color = textMuted, fontSize = 13.sp)
        Text("Прожито дней: ${star.days}", color = textMuted, fontSize = 13.sp)
        // A blank story drops both its text and the 8dp gap above it.
        if (star.story.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(star.story, color = textPrimary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocalFireDepartment, contentDescription = null, tint = goldBright)
            // The weight pushes the candle button to the right edge, whatever the count's width.
            Text("Свечей: ${star.candles}", color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Button(onClick = onCandle, colors = ButtonDefaults.buttonColors(containerColor = gold), shape = RoundedCornerShape(12.dp)) {
                Text("Зажечь свечу", color = bgMain, fontWeight = FontWeight.Bold)
            }
        }
    }
}
