package com.fenrira.orionbox.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Colores específicos del launcher Orion para su tema oscuro.
 */
val OrionDarkBg = Color(0xFF090A0F)
/**
 * Slightly lighter than OrionDarkBg, so surfaces stand apart from the background.
 */
val OrionSurfaceBg = Color(0xFF12141D)
/**
 * Alpha 0x28 is 40 of 255, about 16% opacity, so the border stays faint over both dark
 * backgrounds.
 */
val OrionCardBorder = Color(0x28FFFFFF) // Blanco translúcido con baja opacidad
val OrionTextPrimary = Color(0xFFF8FAFC)
val OrionTextSecondary = Color(0xFF94A3B8)
val OrionGreenOnline = Color(0xFF10B981)

/**
 * Esquema de colores oscuro de Orion.
 */
val OrionColorScheme = darkColorScheme(
    primary = Color(0xFF38BDF8),
    secondary = Color(0xFFA855F7),
    background = OrionDarkBg,
    onBackground = OrionTextPrimary,
    surface = OrionSurfaceBg,
    onSurface = OrionTextPrimary
)
