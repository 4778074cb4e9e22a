/*
 * Provides the building blocks of grouped, iOS-like lists and headers: an uppercase section
 * header, a rounded glass group that stacks cells, cells with an icon tile, text and optional
 * chevron, an inset divider, and three header bars. A group is a Column, so cells placed in it
 * stack vertically, and each cell emits its own divider after its row unless told not to. The
 * spacing is set so parts line up: header text sits 16dp inside a group's edge, and the divider
 * starts where a cell's title starts. Nothing here keeps state; taps go straight to the callbacks.
 */
package ru.syvano.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.ui.theme.GlassBorder
import ru.syvano.app.ui.theme.GlassPanel
import ru.syvano.app.ui.theme.Gold
import ru.syvano.app.ui.theme.TextMuted
import ru.syvano.app.ui.theme.TextPrimary
import ru.syvano.app.ui.theme.TextSecondary

// iOS-style grouped list: headers, rounded groups of cells with inset dividers.

private val GroupShape = RoundedCornerShape(14.dp)

@Composable
fun GroupHeader(title: String) {
    // Uppercased before display; the 32dp side padding is the group's 16dp outer margin plus 16dp,
    // so the header sits just inside the group's edge.
    Text(
        text = title.uppercase(),
        color = TextSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 20.dp, bottom = 6.dp)
    )
}

@Composable
fun iOSGroup(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before clip, so 16dp and 6dp form an outer margin; the clip then rounds the
    // panel fill, and the border uses the same GroupShape so the corners match.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(GroupShape)
            .background(GlassPanel)
            .border(1.dp, GlassBorder, GroupShape),
        content = content
    )
}

/** Starts past the cell's icon, like the iOS separators. */
@Composable
fun iOSDivider() {
    // 60dp is the cell's 14dp padding plus the 32dp icon tile plus the 14dp spacer, so the line
    // begins under the title text.
    HorizontalDivider(Modifier.padding(start = 60.dp), thickness = 0.5.dp, color = GlassBorder)
}

/** A cell without onClick does not react to taps; the chevron is drawn only where asked. */
@Composable
fun iOSCell(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    accent: Color = Gold,
    chevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true
) {
    // Clickable is added before the padding, so the whole row, padding included, takes the tap and
    // ripple; with no onClick the modifier chain is left unchanged.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile is the accent at 15% alpha and the icon uses the full accent, so one colour
        // sets both.
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(14.dp))
        // Takes all the width left between the tile and the chevron, keeping the chevron at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 16.sp)
            if (subtitle != null) {
                Text(subtitle, color = TextSecondary, fontSize = 13.sp)
            }
        }
        if (chevron) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextMuted)
        }
    }
    // The divider is emitted after the Row, as a sibling in the caller's group; a line under a
    // group's last cell is left out only when that cell passes showDivider = false.
    if (showDivider) iOSDivider()
}

/** A navigation bar: back on the left, the title centred over the whole width. */
@Composable
fun iOSNavHeader(title: String, onBack: () -> Unit) {
    // Centre alignment puts the title in the middle of the whole bar, not of the space beside the
    // back button.
    Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.Center) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(Icons.Default.ArrowBackIosNew, contentDescription = "Назад", tint = Gold, modifier = Modifier.size(20.dp))
        }
        // Equal 56dp padding on both sides keeps the centred title symmetric and clear of the back
        // button.
        Text(
            title,
            color = TextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 56.dp)
        )
    }
}

/** Back and title in one row, left-aligned, for a Scaffold's topBar. */
@Composable
fun iOSInlineHeader(title: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so anything it adds applies outside the fixed 52dp bar.
    Row(modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBackIosNew, contentDescription = "Назад", tint = Gold, modifier = Modifier.size(20.dp))
        }
        Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The large bold title of a top-level page, with its actions on the right. */
@Composable
fun iOSLargeTitle(title: String, actions: @Composable RowScope.() -> Unit = noActions) {
    // SpaceBetween pins the title to the left and the actions to the right.
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, color = TextPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        // Actions get their own Row, so several of them stay grouped together at the right.
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}
