/*
 * Draws the broadcast banner on the home list: a rounded card 132 dp tall that reports the
 * "broadcast" route to onNavigate when tapped. Inside the Box, layers stack in declaration order,
 * with the cropped background image first and a translucent black gradient drawn over it.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.syvano.app.R
import ru.syvano.app.ui.theme.glassBrush
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.liveRed

/**
 * Home screen item: broadcast banner.
 */
@Composable
fun LazyItemScope.HomeScreenBroadcastItem(
    onNavigate: (String) -> Unit,
) {
    // Modifier order matters here: shadow comes before clip, because clipping first would cut the
    // shadow away, and clip precedes background and border so both follow the 18 dp corners. The
    // click lambda is remembered per onNavigate, so recompositions with the same callback reuse
    // it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(18.dp),
                spotColor = liveRed.copy(alpha = 0.15f),
            )
            .clip(RoundedCornerShape(18.dp))
            .background(brush = glassBrush)
            .border(1.dp, goldBright.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
            .clickable(onClick = remember(onNavigate) { { onNavigate("broadcast") } }),
    ) {
        // Crop scales the image to cover the whole banner and trims the overflow. matchParentSize
        // takes the Box's size without changing it.
        Image(
            painter = painterResource(id = R.drawable.bg_broadcast),
            contentDescription = "Трансляции",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Darkens the image with black at 0.58 alpha at the top, 0.40 in the middle and 0.66 at
        // the bottom, so the centre stays lightest.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.58f),
                        0.5f to Color.Black.copy(alpha = 0.40f),
                        1f to Color.Black.copy(alpha = 0.66f),
                    ),
                ),
        )
    }
}
