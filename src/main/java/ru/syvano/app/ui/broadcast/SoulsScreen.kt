package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import java.text.SimpleDateFormat
import java.util.Locale
import ru.syvano.app.R
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright

/** Последний визит души: "8 июл, 12:00". */
internal val lastVisitFmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))

/** Чёрный дымчатый шар души. */
@Composable
fun BlackSmokeBall(sizeDp: Dp) {
    // Crop fills the square before the circle clip, so parts of the image outside the square are
    // cut off rather than letterboxed.
    Image(
        painterResource(R.drawable.soul_smoke_strip), null,
        Modifier.size(sizeDp).clip(CircleShape), contentScale = ContentScale.Crop
    )
}

/** «Мои души»: подписчики ведущего, недавние сверху. */
@Composable
fun SoulsScreen(model: BroadcastViewModel, onBack: () -> Unit) {
    val ui by model.ui.collectAsState()
    // Reloads host data each time the screen enters composition.
    LaunchedEffect(Unit) { model.loadHostData() }
    val souls = ui.souls
    Column(Modifier.fillMaxSize().background(goldBgDeep).statusBarsPadding()) {
        iOSNavHeader(title = "Мои души", onBack = onBack)
        Box(Modifier.fillMaxSize()) {
            // Loading is checked first, so during a reload the spinner replaces the list and an
            // empty result is not shown as "Пока нет душ".
            when {
                ui.soulsLoading -> CircularProgressIndicator(color = goldBright, modifier = Modifier.align(Alignment.Center))
                souls.isEmpty() -> Text("Пока нет душ", color = Color.White.copy(alpha = 0.55f), fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tokens serve as keys and must be unique within souls, or LazyColumn fails on
                    // the repeat.
                    items(souls.size, key = { souls[it].token }) { SoulItemContent(souls, it) }
                }
            }
        }
    }
}
