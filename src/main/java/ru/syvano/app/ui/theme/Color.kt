/*
 * Defines the app's shared palette as top-level Compose colors and brushes: a dark base set, gold
 * accents, translucent glass overlays, and light and OLED counterparts. Each value is built once
 * when the file is initialized and can be read from any composable. Brushes that leave out
 * explicit start, end or center take their extent from the size of the area they draw. Some
 * entries repeat the same color, such as PanelTop and GoldPanel, so editing one leaves its twin
 * unchanged.
 */
package ru.syvano.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colors use the 0xAARRGGBB layout, so a leading FF means fully opaque.
 */
val Gold = Color(0xFFD4AF37)
val GoldDark = Color(0xFFB8932B)
val GoldLight = Color(0xFFE8C84A)

val BgMain = Color(0xFF0C0C0E)
val BgCard = Color(0xFF1C1C1E)
val BgHover = Color(0xFF2C2C2E)
val BgCardLight = Color(0xFF242426)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF8D8D93)
val TextMuted = Color(0xFF4A4A4E)

val OnlineGreen = Color(0xFF34C759)
val ErrorRed = Color(0xFFFF3B30)
val BlueCheck = Color(0xFF0A84FF)

val GoldBg = Color(0xFF0B0704)
val GoldBgDeep = Color(0xFF080603)
val GoldPanel = Color(0xFF2E1F0C)
val GoldPanelHi = Color(0xFF402C14)
val GoldAccent = Color(0xFFE5A922)
val GoldBright = Color(0xFFF0AF15)
val GoldGlow = Color(0xFFFFEBB7)
val GoldBronze = Color(0xFFD69555)
val LiveRed = Color(0xFFFF2D3D)
val LiveBadge = Color(0xFFFF2D3D)

val BgGold = Color(0xFF06060A)

val PanelTop = Color(0xFF2E1F0C)
val PanelBottom = Color(0xFF1A0F02)
val PanelBg = Color(0xFF1E1405)

val InputBg = Color(0xFF1A1203)

val GoldTextSoft = Color(0xFFE8C87A)
val GoldTextBright = Color(0xFFFFF0B0)
val ChatTextSoft = Color(0xFFF5E6C8)

/**
 * The 0x33 alpha byte gives about 20% opacity (51 of 255) over GoldAccent's RGB.
 */
val BgGlowColor = Color(0x33E5A922)

/**
 * The default start and end run the gradient diagonally from the top-left corner, light to dark
 * over four stops.
 */
val GoldGradBrush = Brush.linearGradient(
    colors = listOf(
        Color(0xFFFFF3B0),
        Color(0xFFF9D976),
        Color(0xFFD4A017),
        Color(0xFF8A5A00)
    )
)

/**
 * The same color at both ends makes a symmetric shine that peaks at the middle stop.
 */
val Gold2GradBrush = Brush.linearGradient(
    colors = listOf(
        Color(0xFFB8860B),
        Color(0xFFFFE082),
        Color(0xFFB8860B)
    )
)

/**
 * Ends at PanelBg, so the lower edge of a panel blends into a PanelBg fill.
 */
val PanelGradBrush = Brush.verticalGradient(
    colors = listOf(
        Color(0xFF3A2812),
        PanelBg
    )
)

/**
 * The radius is fixed at 800 pixels whatever the shape's size, and the center falls at the middle
 * of the drawn area.
 */
val BgGlowBrush = Brush.radialGradient(
    colors = listOf(
        Color(0x4DE5A922),
        Color.Transparent
    ),
    radius = 800f
)

/**
 * Alpha goes 0x00, 0xFF, 0x00 on one RGB, so the bar is opaque only in the middle and fades out at
 * both sides.
 */
val GoldBarBrush = Brush.horizontalGradient(
    colors = listOf(
        Color(0x00E5A922),
        Color(0xFFE5A922),
        Color(0x00E5A922)
    )
)

val CardGoldBorder = Color(0x33F0AF15)
val GoldDivider = Color(0x1AF0AF15)

val GlassBg = Color(0x0FFFFFFF)
/**
 * copy replaces the alpha, so each of these is pure white or black at the given fraction.
 */
val GlassPanel = Color(0xFFFFFFFF).copy(alpha = 0.07f)
val GlassPanelStrong = Color(0xFFFFFFFF).copy(alpha = 0.09f)
val GlassBorder = Color(0xFFFFFFFF).copy(alpha = 0.11f)
val GlassBorderStrong = Color(0xFFFFFFFF).copy(alpha = 0.16f)
val GlassShadow = Color(0xFF000000).copy(alpha = 0.14f)
val GlassShadowLight = Color(0xFF000000).copy(alpha = 0.08f)
val GlassHighlight = Color(0xFFFFFFFF).copy(alpha = 0.06f)

/**
 * Fades from 8% to 4% white top to bottom, and GlassBrushStrong uses 10% to 5%.
 */
val GlassBrush = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFFFFFFF).copy(alpha = 0.08f),
        Color(0xFFFFFFFF).copy(alpha = 0.04f)
    )
)

val GlassBrushStrong = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFFFFFFF).copy(alpha = 0.10f),
        Color(0xFFFFFFFF).copy(alpha = 0.05f)
    )
)

/**
 * BgCardLight2 is pure white and separate from the dark BgCardLight above.
 */
val BgMainLight = Color(0xFFF2F2F7)
val BgCardLight2 = Color(0xFFFFFFFF)
val BgHoverLight = Color(0xFFE5E5EA)
val TextPrimaryLight = Color(0xFF000000)
val TextSecondaryLight = Color(0xFF6C6C70)
val TextMutedLight = Color(0xFF8E8E93)

val BgMainOled = Color(0xFF000000)
val BgCardOled = Color(0xFF0C0C0D)
val BgHoverOled = Color(0xFF141417)
