/*
 * Draws a round user avatar in one of two styles. When hasRing is true and token is not "admin",
 * it loads a photo from the avatar path for that token with Coil's AsyncImage, cropped inside a
 * gold gradient border. In every other case it shows the uppercased first letter of name on a
 * radial gold background with a fainter border. The size parameter sets the circle in both styles,
 * and in the initials style it also sets the font size.
 */
package ru.syvano.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.syvano.app.di.NetworkModule
import ru.syvano.app.ui.theme.GoldAccent
import ru.syvano.app.ui.theme.GoldBright
import ru.syvano.app.ui.theme.GoldGlow
import ru.syvano.app.ui.theme.GoldPanel
import ru.syvano.app.ui.theme.GoldPanelHi

/**
 * This is a getter, so NetworkModule.serverUrl is called again on every read instead of once. Each
 * avatar request uses whatever it returns at composition time.
 */
val BASE_URL: String get() = NetworkModule.serverUrl("https://app-server.example")

@Composable
fun Avatar(
    token: String,
    hasRing: Boolean,
    name: String,
    size: Dp = 48.dp,
    modifier: Modifier = Modifier,
) {
    // take(1) gives an empty string for an empty name, so the initials style then shows no text
    // instead of failing.
    val initial = name.take(1).uppercase()

    // The token "admin" always gets the initials style, even when hasRing is true.
    if (hasRing && token != "admin") {
        // Gold gradient ring around the loaded photo
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .border(
                    width = 1.5.dp,
                    brush = Brush.linearGradient(listOf(GoldBright, GoldAccent)),
                    shape = CircleShape,
                )
                .padding(1.5.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image fills the box inset by 1.5 dp of padding and clipped again, so the cropped
            // photo sits inside the gradient border. Crossfade fades it in once it has loaded.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data("$BASE_URL/avatar/$token")
                    .crossfade(true)
                    .build(),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // Gold-tinted initials
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(listOf(GoldPanelHi, GoldPanel)),
                )
                .border(
                    width = 1.5.dp,
                    brush = Brush.linearGradient(listOf(
                        GoldBright.copy(alpha = 0.6f),
                        GoldAccent.copy(alpha = 0.35f),
                    )),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the avatar. The default 48 dp gives 48 / 2.5 = 19.2 sp.
            Text(
                text = initial,
                color = GoldGlow,
                fontSize = (size.value / 2.5).sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
