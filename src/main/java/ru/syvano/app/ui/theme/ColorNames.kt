package ru.syvano.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// The camelCase names most screens and Theme.kt use for the colours of Color.kt. They live in a
// file of their own: beside their PascalCase twins they would clash on the JVM (same getter).

val gold: Color = Gold
val goldDark: Color = GoldDark
val goldLight: Color = GoldLight
val goldBg: Color = GoldBg
val goldBgDeep: Color = GoldBgDeep
val goldPanel: Color = GoldPanel
val goldAccent: Color = GoldAccent
val goldBright: Color = GoldBright
val goldGlow: Color = GoldGlow
val goldTextSoft: Color = GoldTextSoft

val bgMain: Color = BgMain
val bgCard: Color = BgCard
val bgHover: Color = BgHover

val textPrimary: Color = TextPrimary
val textSecondary: Color = TextSecondary
val textMuted: Color = TextMuted

val errorRed: Color = ErrorRed
val liveRed: Color = LiveRed

val glassBorder: Color = GlassBorder
val glassShadow: Color = GlassShadow
val glassBrush: Brush = GlassBrush

val bgMainLight: Color = BgMainLight
val bgCardLight2: Color = BgCardLight2
val bgHoverLight: Color = BgHoverLight
val textPrimaryLight: Color = TextPrimaryLight
val textSecondaryLight: Color = TextSecondaryLight

val bgMainOled: Color = BgMainOled
val bgCardOled: Color = BgCardOled
val bgHoverOled: Color = BgHoverOled
