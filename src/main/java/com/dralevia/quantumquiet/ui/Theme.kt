/*
 * Holds the app's colors: brand and group palettes, a gradient brush over the brand colors, and
 * light and dark Material3 schemes. groupColor maps any integer index onto the six group colors by
 * wrapping around. QuietTheme picks one scheme from a caller-supplied flag and wraps content in
 * MaterialTheme.
 */
package com.dralevia.quantumquiet.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// The Pink/Violet/Teal brand palette plus group colors.
val Pink = Color(0xFFEC4899)
val Violet = Color(0xFF8B5CF6)
val Teal = Color(0xFF14B8A6)
/**
 * The order here is the gradient's stop order, Pink to Violet to Teal.
 */
val BrandColors = listOf(Pink, Violet, Teal)
val GroupColors = listOf(Pink, Violet, Teal, Color(0xFFD946EF), Color(0xFF6366F1), Color(0xFF06B6D4))
/**
 * Kotlin's % keeps the dividend's sign, so the extra +n and second % keep the result in 0 until n.
 * With n = 6, index 7 gives 1 (Violet), and index -1 gives (-1 + 6) % 6 = 5, the last color.
 */
fun groupColor(index: Int): Color {
    val n = GroupColors.size
    return GroupColors[((index % n) + n) % n]
}

/** Linear gradient across the brand colors. */
val BrandBrush: Brush get() = Brush.linearGradient(BrandColors)

// Material3 color schemes for light and dark mode.
private val LightColors = lightColorScheme(
    primary = Color(0xFF6D28D9), onPrimary = Color.White,
    primaryContainer = Color(0xFFEDE9FE), onPrimaryContainer = Color(0xFF2E1065),
    secondary = Color(0xFF0F766E), onSecondary = Color.White,
    secondaryContainer = Color(0xFFCCFBF1), onSecondaryContainer = Color(0xFF042F2E),
    tertiary = Color(0xFFBE185D), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFCE7F3), onTertiaryContainer = Color(0xFF500724),
    background = Color(0xFFFCFAFF), onBackground = Color(0xFF1C1B22),
    surface = Color(0xFFFCFAFF), onSurface = Color(0xFF1C1B22),
    surfaceVariant = Color(0xFFE9E3F3), onSurfaceVariant = Color(0xFF4A4458),
    outline = Color(0xFF7B7489), outlineVariant = Color(0xFFCEC6DC), error = Color(0xFFB3261E),
    surfaceContainer = Color(0xFFF2ECFA), surfaceContainerHigh = Color(0xFFECE6F5),
    surfaceContainerHighest = Color(0xFFE6E0EF), surfaceContainerLow = Color(0xFFF7F2FD),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * The dark scheme uses lighter tints of the same violet, teal and pink hues for the main roles and
 * deeper shades for containers. Light-mode container colors reappear here as the on-container
 * colors.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFC4B5FD), onPrimary = Color(0xFF2E1065),
    primaryContainer = Color(0xFF4C1D95), onPrimaryContainer = Color(0xFFEDE9FE),
    secondary = Color(0xFF5EEAD4), onSecondary = Color(0xFF042F2E),
    secondaryContainer = Color(0xFF115E59), onSecondaryContainer = Color(0xFFCCFBF1),
    tertiary = Color(0xFFF9A8D4), onTertiary = Color(0xFF500724),
    tertiaryContainer = Color(0xFF9D174D), onTertiaryContainer = Color(0xFFFCE7F3),
    background = Color(0xFF13101C), onBackground = Color(0xFFE8E1F0),
    surface = Color(0xFF13101C), onSurface = Color(0xFFE8E1F0),
    surfaceVariant = Color(0xFF4A4458), onSurfaceVariant = Color(0xFFCEC6DC),
    outline = Color(0xFF978FA6), outlineVariant = Color(0xFF4A4458), error = Color(0xFFF2B8B5),
    surfaceContainer = Color(0xFF201C2B), surfaceContainerHigh = Color(0xFF2A2636),
    surfaceContainerHighest = Color(0xFF353041), surfaceContainerLow = Color(0xFF1B1826),
    surfaceContainerLowest = Color(0xFF0E0B15),
)

@Composable
fun QuietTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Only the dark argument picks the scheme; this function does not read the system dark-mode
    // setting itself.
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
