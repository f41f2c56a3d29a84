/*
 * Defines the app's dark palette as top-level colours, maps it onto a Material 3 dark colour
 * scheme, and wraps content in MaterialTheme with that scheme. There is no light scheme, so every
 * screen inside MRProxyTheme is dark whatever the system setting. The capitalised properties are
 * getters that return the same values as the lowercase ones.
 */
package com.raldatro.mrproxy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 深色调色板（与启动图标背景 #0B1220 一致）
val bgDeep = Color(0xFF0B1220)
val bgCard = Color(0xFF121B2C)
val bgCardHi = Color(0xFF1A2539)
/**
 * The top byte 0x1F is the alpha, so this is a mostly transparent white; it serves as both outline
 * and outlineVariant below.
 */
val stroke = Color(0x1FFFFFFF)
val textMain = Color(0xFFEAF0FA)
val textSub = Color(0xFF8C9AB3)
val accent = Color(0xFF2ED3A0)
val accent2 = Color(0xFF4C8DFF)
val danger = Color(0xFFFF5C6C)
val warn = Color(0xFFFFB547)

// Capitalised aliases used by some callers; same colours, single definition.
// JvmName avoids the getAccent()/getAccent() clash with the lowercase properties on the JVM.
val Accent: Color @JvmName("accentAlias") get() = accent
val BgDeep: Color @JvmName("bgDeepAlias") get() = bgDeep
val TextMain: Color @JvmName("textMainAlias") get() = textMain
val TextSub: Color @JvmName("textSubAlias") get() = textSub
val Danger: Color @JvmName("dangerAlias") get() = danger

/**
 * The on-colours of primary and secondary are bgDeep, so labels on the accent colours take the
 * background colour. Two container shades are literals that are not in the palette above.
 */
private val MrDarkColors = darkColorScheme(
    primary = accent,
    onPrimary = bgDeep,
    primaryContainer = Color(0xFF102A26),
    onPrimaryContainer = accent,
    secondary = accent2,
    onSecondary = bgDeep,
    tertiary = warn,
    background = bgDeep,
    onBackground = textMain,
    surface = bgCard,
    onSurface = textMain,
    surfaceVariant = bgCardHi,
    onSurfaceVariant = textSub,
    surfaceContainer = bgCard,
    surfaceContainerHigh = Color(0xFF131C2E),
    surfaceContainerHighest = bgCardHi,
    outline = stroke,
    outlineVariant = stroke,
    error = danger,
    onError = Color.White,
)

/**
 * Only colorScheme is set, so typography and shapes stay at Material defaults, and any composable
 * inside reads MrDarkColors through MaterialTheme.colorScheme.
 */
@Composable
fun MRProxyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MrDarkColors, content = content)
}
