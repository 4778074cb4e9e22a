/*
 * Composable pieces for the home list: two picture banners that share the private ShowcaseBanner
 * layout, a tappable glass action row, and a product row that takes no taps. The two public
 * banners only pick a drawable and format their subtitle. Sizing, clipping and the dark scrim all
 * live in ShowcaseBanner. Both glass rows take their fill and edge from the theme's glassBrush and
 * glassBorder, so changing those values restyles the two rows together.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.R
import ru.syvano.app.data.model.Product
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.glassBrush
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/** The city banner: its picture under a scrim, the title and the four counts. */
@Composable
fun CityShowcaseCard(houseCount: Int, cityOnline: Int, liveCount: Int, weddingCount: Int, onClick: () -> Unit) {
    // The four counts are joined with middle dots in this fixed order, and a zero still shows:
    // houseCount 3 with the rest 0 gives "Домов: 3 · онлайн: 0 · эфиров: 0 · свадеб: 0".
    ShowcaseBanner(R.drawable.bg_city, "Город", "Домов: $houseCount · онлайн: $cityOnline · эфиров: $liveCount · свадеб: $weddingCount", onClick)
}

/** The sky banner: its picture, the title and how many stars it holds. */
@Composable
fun SkyShowcaseCard(count: Int, onClick: () -> Unit) {
    ShowcaseBanner(R.drawable.bg_sky, "Небо памяти", "Звёзд: $count", onClick)
}

/**
 * Takes the image as a drawable resource id, so both banners reuse one fixed 132 dp layout and
 * differ only in picture and text.
 */
@Composable
private fun ShowcaseBanner(image: Int, title: String, subtitle: String, onClick: () -> Unit) {
    // Clip comes before border and clickable, so the picture and the tap ripple stay inside the
    // same 18 dp rounded shape that the border traces.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, goldBright.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
    ) {
        // Crop fills the whole box and trims the overflow instead of letterboxing. The title
        // doubles as the image's content description.
        Image(painterResource(image), contentDescription = title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        // The gradient runs from clear at the top to 66% black at the bottom, darkening the corner
        // where the text sits so it stays readable over any picture.
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.66f)))))
        // Declared after the image and the scrim, so it draws on top of both. It is pinned to the
        // bottom-left with a 16 dp inset.
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text(title, color = goldBright, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = textPrimary.copy(alpha = 0.8f), fontSize = 13.sp)
        }
    }
}

/** A glass row with a gold icon, a title and a subtitle, and a chevron. */
@Composable
fun PremiumActionCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // Padding comes after clickable, so the 16 dp inset is part of the tap area as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(glassBrush)
            .border(1.dp, glassBorder, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons carry no content description; the title and subtitle texts carry the meaning
        // for accessibility.
        Icon(icon, contentDescription = null, tint = gold, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all leftover width, which pushes the chevron to the far
        // edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textMuted, fontSize = 13.sp)
        }
        // The auto-mirrored chevron flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMuted)
    }
}

/** One product: its name on a glass card. */
@Composable
fun ProductCard(product: Product) {
    // Unlike PremiumActionCard, this row has no clickable modifier, so tapping a product does
    // nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(glassBrush)
            .border(1.dp, glassBorder, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.WorkspacePremium, contentDescription = null, tint = goldBright, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        // Only the product's name is read here; no other Product field is shown.
        Text(product.name, color = textPrimary, fontSize = 15.sp)
    }
}
