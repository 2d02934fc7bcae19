/*
 * Defines the app's palette, corner shapes and Material 3 theme. Raw colors feed a light color
 * scheme, and the aliases reuse the in, out, AI and error semantic colors. SmartAiStockTheme
 * combines the private scheme, typography and shapes and wraps content in MaterialTheme.
 */
package com.selvalix.smartaistock.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 핵심 5색
val navy = Color(0xFF002B49)    // 메인
val blue = Color(0xFF00558C)    // 강조
val accent = Color(0xFF48A9C5)  // 액센트
val bg = Color(0xFFF9FAFB)      // 배경
val surface = Color(0xFFFFFFFF) // 표면

/**
 * Neutral fills and borders; the scheme uses borderStrong as outline and border as outlineVariant.
 */
val muted = Color(0xFFF3F4F6)
val border = Color(0xFFE5E7EB)
val borderStrong = Color(0xFFD1D5DB)

/**
 * The scheme uses textMain for text on background and surface, and textSub for onSurfaceVariant.
 */
val textMain = Color(0xFF333333)
val textSub = Color(0xFF6B7280)
val textPlaceholder = Color(0xFF9CA3AF)

// 입고 / 출고 / AI / 오류 의미색
val inText = Color(0xFF047857)
val inBg = Color(0xFFECFDF5)
val inRaw = Color(0xFF10B981)
val outText = Color(0xFF1D4ED8)
val outBg = Color(0xFFEFF6FF)
val outRaw = Color(0xFF3B82F6)
val aiText = Color(0xFFB45309)
val aiBg = Color(0xFFFFFBEB)
val aiRaw = Color(0xFFF59E0B)
val errText = Color(0xFFB91C1C)
val errBg = Color(0xFFFEF2F2)
val errRaw = Color(0xFFEF4444)
/**
 * Row highlight colors; rowHover has the same value as outBg.
 */
val rowHover = Color(0xFFEFF6FF)
val rowSelected = Color(0xFFDBEAFE)

/**
 * navy with alpha 0x66, that is 102/255, about 40% opacity.
 */
val backdrop = Color(0x66002B49)

// ─── 의미색 alias ───
val green = inRaw
val greenBg = inBg
val info = outRaw
val infoBg = outBg
val amber = aiRaw
val amberBg = aiBg
val red = errRaw
val redBg = errBg

/**
 * Corner radii in dp; of these, only r4 and r8 feed the Material shapes below.
 */
val r4 = RoundedCornerShape(4.dp)
val r8 = RoundedCornerShape(8.dp)
val r12 = RoundedCornerShape(12.dp)
/**
 * Only the top two corners are rounded at 8 dp; the bottom corners stay square.
 */
val sheetShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)

/**
 * All surfaceContainer levels map to white surface except Highest, which uses muted, so components
 * on those levels match plain cards.
 */
private val scheme = lightColorScheme(
    primary = navy, onPrimary = Color.White,
    primaryContainer = outBg, onPrimaryContainer = navy,
    secondary = blue, onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEBF5), onSecondaryContainer = navy,
    tertiary = accent,
    background = bg, onBackground = textMain,
    surface = surface, onSurface = textMain,
    surfaceVariant = muted, onSurfaceVariant = textSub,
    error = red, errorContainer = redBg, onErrorContainer = errText,
    outline = borderStrong, outlineVariant = border,
    scrim = navy,
    surfaceContainer = surface,
    surfaceContainerHigh = surface,
    surfaceContainerHighest = muted,
    surfaceContainerLow = surface,
)

/**
 * Several Material roles share one style: titleMedium and titleSmall both use cardTitle, bodyLarge
 * and bodyMedium use body, and bodySmall and labelSmall use caption.
 */
private val typography = Typography(
    titleLarge = T.appBar,           // AppBar
    titleMedium = T.cardTitle,
    titleSmall = T.cardTitle,
    bodyLarge = T.body,
    bodyMedium = T.body,
    bodySmall = T.caption,
    labelLarge = T.label,
    labelMedium = T.label,
    labelSmall = T.caption,
)

/**
 * Only extraSmall gets 4 dp; small through extraLarge all use 8 dp, so larger components are not
 * rounded more.
 */
private val shapes = Shapes(
    extraSmall = r4,
    small = r8,
    medium = r8,
    large = r8,
    extraLarge = r8,
)

/**
 * Content composed inside this reads the scheme, shapes and typography through MaterialTheme.
 */
@Composable
fun SmartAiStockTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, shapes = shapes, typography = typography, content = content)
}
