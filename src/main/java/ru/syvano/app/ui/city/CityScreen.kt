/*
 * Draws the city screen from a view model: a header with back and refresh, a stats card, a
 * horizontal row of lives shown only when there are any, and a list of house cards. The view
 * model's state and loading flows are collected here. Lives and houses are read from the state,
 * while the state holder itself, a shared animated alpha and one remembered picked-house id are
 * passed down to the row composables. Loading swaps the refresh button for a spinner and dims
 * every live and house card through the same animated value. The card composables below share one
 * rounded glass look and take plain values and callbacks, remembering nothing themselves.
 */
package ru.syvano.app.ui.city

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.R
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.glassBrush
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.liveRed
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/**
 * The city: its counts, the lives on air (any of them opens the broadcast list) and the houses of
 * the pairs; a picked house can be knocked at, which opens a chat with its owner.
 */
@Composable
fun CityScreen(
    onBack: () -> Unit,
    onBroadcast: () -> Unit,
    onChatPick: (String) -> Unit,
    viewModel: CityViewModel = hiltViewModel(),
) {
    // Kept as the State holder rather than delegated, so CityStatsItem receives the holder itself;
    // reading city.value below still subscribes this composable to changes.
    val city = viewModel.state.collectAsState()
    val loading by viewModel.loading.collectAsState()
    // A single nullable house id for the whole list; every house row receives this same holder, so
    // at most one id is picked at a time, and null means none.
    val pickedHouse = remember { mutableStateOf<String?>(null) }
    // The cards stay dimmed while the city loads and fade in once it has.
    val glow = animateFloatAsState(if (loading) 0.5f else 1f, label = "glow")
    val lives = city.value.lives
    val houses = city.value.houses
    Box(Modifier.fillMaxSize().background(bgMain)) {
        // Drawn first, so the column below sits over it; the 0.45 alpha lets bgMain show through
        // the cropped image.
        Image(painterResource(R.drawable.bg_city), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = 0.45f)
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBackIosNew, contentDescription = "Назад", tint = gold, modifier = Modifier.size(20.dp))
                }
                Text("Город", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // While loading, the spinner takes the refresh button's place, so a second refresh
                // can't be started from this header until loading ends.
                if (loading) {
                    CircularProgressIndicator(color = gold, strokeWidth = 2.dp, modifier = Modifier.padding(end = 16.dp).size(20.dp))
                } else {
                    IconButton(onClick = { viewModel.refresh() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Обновить", tint = gold)
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The stats card is always the first item, whatever the lists hold.
                item { CityStatsItem(city) }
                // With no lives, both the heading and the row are left out, whereas the houses
                // heading below is shown even when there are no houses.
                if (lives.isNotEmpty()) {
                    item { SectionTitle("В эфире") }
                    item {
                        // A horizontal row nested as one item of the vertical list; each live item
                        // is handed the whole lives list and its index.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(lives.size) { i -> LiveItem(lives, onBroadcast, glow, i) }
                        }
                    }
                }
                item { SectionTitle("Дома") }
                // Items are given by index with no key; each row gets the whole houses list, the
                // shared alpha, the shared picked holder and its index i.
                items(houses.size) { i -> HouseItem(houses, onChatPick, glow, pickedHouse, i) }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = goldBright, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
}

/**
 * One shape for both clipping and border, so the outline follows the clipped corners exactly.
 */
private val cardShape = RoundedCornerShape(16.dp)

/**
 * Clip comes first so the brush fill is cut to the 16dp corners; the 1dp border is then drawn on
 * top of that fill.
 */
private fun Modifier.glassCard() = clip(cardShape).background(glassBrush).border(1.dp, glassBorder, cardShape)

/** The four counts of the city side by side. */
@Composable
fun CityStatsRow(cityHouses: Int, cityOnline: Int, liveCount: Int, weddings: Int) {
    // SpaceEvenly gives the four columns equal gaps; the padding after glassCard is inside the
    // card and keeps the numbers off its top and bottom edges.
    Row(Modifier.fillMaxWidth().glassCard().padding(vertical = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // The pairs fix the left-to-right order; each count is printed as plain decimal text, e.g.
        // 1200 shows as "1200" with no grouping.
        listOf(cityHouses to "домов", cityOnline to "онлайн", liveCount to "эфиров", weddings to "свадеб").forEach { (n, label) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$n", color = goldBright, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(label, color = textMuted, fontSize = 12.sp)
            }
        }
    }
}

/** A square card of one live: a red dot, its title, the host and the viewers. */
@Composable
fun LiveSquareCard(title: String, hostName: String, viewers: Int, ceremony: Boolean, alpha: Float, onWatch: () -> Unit) {
    // Fixed 140dp square. Alpha comes before the card, so fill, border and text all fade together,
    // and the 12dp padding follows clickable, so a tap anywhere on the square counts.
    Column(Modifier.size(140.dp).alpha(alpha).glassCard().clickable(onClick = onWatch).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(liveRed))
            Spacer(Modifier.width(6.dp))
            // ceremony only changes the label text; the dot stays red either way.
            Text(if (ceremony) "Церемония" else "Эфир", color = liveRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // Takes all spare height, pushing title, host and viewers to the bottom of the square.
        Spacer(Modifier.weight(1f))
        // At most two lines, with an ellipsis beyond, so long titles can't grow the fixed square.
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(hostName, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Зрителей: $viewers", color = goldBright, fontSize = 12.sp)
    }
}

/** One house: the pair's nick and days together, a light when online; picked, it offers a knock. */
@Composable
fun HouseCard(nick: String, days: Int, online: Boolean, alpha: Float, selected: Boolean, onPick: () -> Unit, onKnock: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().alpha(alpha).glassCard()
            .border(1.dp, if (selected) gold else Color.Transparent, cardShape)
            .clickable(onClick = onPick).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Home, contentDescription = null, tint = gold, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(nick, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("Вместе дней: $days", color = textMuted, fontSize = 12.sp)
            }
            // When offline the light is omitted altogether rather than dimmed.
            if (online) Box(Modifier.size(10.dp).clip(CircleShape).background(goldBright))
        }
        // Only the selected card adds the gap and the knock button, so picking a house makes its
        // card taller and moves the rows below it.
        if (selected) {
            Spacer(Modifier.height(10.dp))
            Button(onClick = onKnock, colors = ButtonDefaults.buttonColors(containerColor = gold), shape = RoundedCornerShape(12.dp)) {
                Text("Постучать", color = bgMain, fontWeight = FontWeight.Bold)
            }
        }
    }
}
