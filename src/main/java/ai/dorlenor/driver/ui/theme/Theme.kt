package ai.dorlenor.driver.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Dark tokens ───

// Base neutrals
private val VxBg = Color(0xFF0F1419)          // page background
private val VxSurface = Color(0xFF161C24)     // surface
/**
 * Shared by primaryContainer and surfaceVariant, so changing it moves both roles.
 */
private val VxSurfaceSoft = Color(0xFF1B2230)  // elevated surface
private val VxInk = Color(0xFFE6EDF3)          // primary text
private val VxInkSoft = Color(0xFF9AA4B2)     // secondary text
private val VxLine = Color(0xFF29313D)         // borders / dividers
private val VxLineSoft = Color(0xFF202632)

// Accent family
private val VxAccent = Color(0xFF4B8BFF)      // brand action (primary)
/**
 * Used as secondary and as the text colour on primaryContainer.
 */
private val VxAccentInk = Color(0xFF7AA7FF)   // accentInk text
// Destructive accent
private val VxBadBg = Color(0xFF391B18)
/**
 * Serves as error and as the text colour on errorContainer (VxBadBg).
 */
private val VxBadInk = Color(0xFFFF6F64)

// Foreground sitting ON top of the accent action
private val OnAccent = Color(0xFF06122B)

/**
 * Roles not listed here, such as tertiary and the inverse colours, keep the Material3 baseline
 * dark defaults.
 */
private val DorlenorDarkColors: ColorScheme = darkColorScheme(
    // Brand action
    primary = VxAccent,
    onPrimary = OnAccent,
    primaryContainer = VxSurfaceSoft,
    onPrimaryContainer = VxAccentInk,
    secondary = VxAccentInk,
    onSecondary = OnAccent,
    // Background and surfaces map straight onto the tokens above.
    background = VxBg,
    onBackground = VxInk,
    surface = VxSurface,
    onSurface = VxInk,
    surfaceVariant = VxSurfaceSoft,
    onSurfaceVariant = VxInkSoft,
    error = VxBadInk,
    onError = OnAccent,
    errorContainer = VxBadBg,
    onErrorContainer = VxBadInk,
    outline = VxLine,
    outlineVariant = VxLineSoft,
)

/**
 * The Dorlenor driver theme is dark. There is no dynamic-color path; the Material3 scheme is
 * built from the tokens above and wrapped, unchanged, around the content.
 */
@Composable
fun DorlenorDriverTheme(
    // Currently ignored: the dark scheme is always used.
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Typography and shapes are not passed, so the MaterialTheme defaults apply.
    MaterialTheme(
        colorScheme = DorlenorDarkColors,
        content = content,
    )
}
