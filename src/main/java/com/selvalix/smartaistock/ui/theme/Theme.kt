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
val Navy = Color(0xFF002B49)    // 메인
val Blue = Color(0xFF00558C)    // 강조
val Accent = Color(0xFF48A9C5)  // 액센트
val Bg = Color(0xFFF9FAFB)      // 배경
val Surface = Color(0xFFFFFFFF) // 표면

val Muted = Color(0xFFF3F4F6)
val Border = Color(0xFFE5E7EB)
val BorderStrong = Color(0xFFD1D5DB)

val TextMain = Color(0xFF333333)
val TextSub = Color(0xFF6B7280)
val TextPlaceholder = Color(0xFF9CA3AF)

// 입고 / 출고 / AI / 오류 의미색
val InText = Color(0xFF047857)
val InBg = Color(0xFFECFDF5)
val InRaw = Color(0xFF10B981)
val OutText = Color(0xFF1D4ED8)
val OutBg = Color(0xFFEFF6FF)
val OutRaw = Color(0xFF3B82F6)
val AiText = Color(0xFFB45309)
val AiBg = Color(0xFFFFFBEB)
val AiRaw = Color(0xFFF59E0B)
val ErrText = Color(0xFFB91C1C)
val ErrBg = Color(0xFFFEF2F2)
val ErrRaw = Color(0xFFEF4444)
val RowHover = Color(0xFFEFF6FF)
val RowSelected = Color(0xFFDBEAFE)

/**
 * Navy with alpha 0x66, that is 102/255, about 40% opacity.
 */
val Backdrop = Color(0x66002B49)

// ─── 의미색 alias ───
val Green = InRaw
val GreenBg = InBg
val Info = OutRaw
val InfoBg = OutBg
val Amber = AiRaw
val AmberBg = AiBg
val Red = ErrRaw
val RedBg = ErrBg

val R4 = RoundedCornerShape(4.dp)
val R8 = RoundedCornerShape(8.dp)
val R12 = RoundedCornerShape(12.dp)
/**
 * Only the top corners are rounded, so a sheet sits flush with the bottom edge.
 */
val SheetShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)

/**
 * All surfaceContainer levels map to white Surface except Highest, which uses Muted, so components
 * on those levels match plain cards.
 */
private val scheme = lightColorScheme(
    primary = Navy, onPrimary = Color.White,
    primaryContainer = OutBg, onPrimaryContainer = Navy,
    secondary = Blue, onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEBF5), onSecondaryContainer = Navy,
    tertiary = Accent,
    background = Bg, onBackground = TextMain,
    surface = Surface, onSurface = TextMain,
    surfaceVariant = Muted, onSurfaceVariant = TextSub,
    error = Red, errorContainer = RedBg, onErrorContainer = ErrText,
    outline = BorderStrong, outlineVariant = Border,
    scrim = Navy,
    surfaceContainer = Surface,
    surfaceContainerHigh = Surface,
    surfaceContainerHighest = Muted,
    surfaceContainerLow = Surface,
)

/**
 * Paired roles share one style, so editing T.body changes both bodyLarge and bodyMedium.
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
 * Every size from small upward uses the same 8dp corner; only extraSmall is 4dp.
 */
private val shapes = Shapes(
    extraSmall = R4,
    small = R8,
    medium = R8,
    large = R8,
    extraLarge = R8,
)

@Composable
fun SmartAiStockTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, shapes = shapes, typography = typography, content = content)
}
