/*
 * Defines the app's palette, light and dark color schemes and type scale, and wraps content in a
 * MaterialTheme built from them. NinaPlayerTheme picks the dark or light scheme from the system
 * setting. It then swaps in the primary and primaryContainer colors of the given accent. Only
 * those two roles vary by accent; every other role comes from the fixed schemes.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared brand colors, several of which feed the schemes below; as public top-level values they
 * are visible outside this file.
 */
val NinaPurple = Color(0xFF7654D6)
val NinaPurpleDeep = Color(0xFF5335A9)
val NinaInk = Color(0xFF241D2F)
val NinaMist = Color(0xFFF8F5FB)
val NinaRose = Color(0xFFFFEAF4)
val NinaLilac = Color(0xFFECE5FF)
val NinaMint = Color(0xFFE4F5EF)
val NinaPeach = Color(0xFFFFEBDD)
val NinaNight = Color(0xFF17131E)
val NinaNightSurface = Color(0xFF211B2A)
val NinaNightRaised = Color(0xFF2C2436)

/**
 * Roles not set here keep the defaults of lightColorScheme, and NinaPlayerTheme always replaces
 * primary and primaryContainer with the accent's light colors.
 */
private val NinaLightColors: ColorScheme = lightColorScheme(
    primary = NinaPurple,
    onPrimary = Color.White,
    primaryContainer = NinaLilac,
    onPrimaryContainer = NinaInk,
    secondary = Color(0xFF9A557F),
    secondaryContainer = NinaRose,
    onSecondaryContainer = NinaInk,
    tertiary = Color(0xFF347666),
    tertiaryContainer = NinaMint,
    background = NinaMist,
    onBackground = NinaInk,
    surface = Color.White,
    onSurface = NinaInk,
    surfaceVariant = Color(0xFFF0EBF4),
    onSurfaceVariant = Color(0xFF655D6C),
)

/**
 * Used when the system is in dark mode; primary and primaryContainer are likewise replaced by the
 * accent's dark colors.
 */
private val NinaDarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFC8B8FF),
    onPrimary = Color(0xFF33206F),
    primaryContainer = Color(0xFF42316C),
    onPrimaryContainer = Color(0xFFE9E1FF),
    secondary = Color(0xFFF3B6D8),
    secondaryContainer = Color(0xFF573748),
    onSecondaryContainer = Color(0xFFFFE8F4),
    tertiary = Color(0xFF9BD9C8),
    tertiaryContainer = Color(0xFF244D43),
    background = NinaNight,
    onBackground = Color(0xFFF1EAF5),
    surface = NinaNightSurface,
    onSurface = Color(0xFFF1EAF5),
    surfaceVariant = NinaNightRaised,
    onSurfaceVariant = Color(0xFFC8BFCE),
)

/**
 * Only seven text styles are customized, all sans-serif; the remaining Typography slots keep the
 * Material 3 defaults.
 */
private val NinaTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 32.sp,
        lineHeight = 36.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 25.sp,
        lineHeight = 30.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 25.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 21.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 21.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    ),
)

/**
 * The accent parameter defaults to PURPLE, so a caller that passes only content gets that accent.
 */
@Composable
fun NinaPlayerTheme(
    accent: NinaAccent = NinaAccent.PURPLE,
    content: @Composable () -> Unit,
) {
    // This value is read during composition, so a change to the system dark-mode setting
    // recomposes the theme with the other scheme.
    val darkTheme = isSystemInDarkTheme()
    val baseScheme = if (darkTheme) NinaDarkColors else NinaLightColors
    // The chosen accent replaces the primary colors of the base scheme.
    val scheme = baseScheme.copy(
        primary = if (darkTheme) accent.darkPrimary else accent.lightPrimary,
        primaryContainer = if (darkTheme) accent.darkContainer else accent.lightContainer,
    )

    MaterialTheme(
        colorScheme = scheme,
        typography = NinaTypography,
        content = content,
    )
}
