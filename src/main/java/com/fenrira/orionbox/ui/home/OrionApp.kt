package com.fenrira.orionbox.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Adjust
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Modelo de datos para representar una aplicación del ecosistema Orion.
 *
 * @param id Identificador de la aplicación.
 * @param title Nombre visible de la aplicación en la interfaz de usuario.
 * @param icon Icono vectorial de Material Icons asociado a la aplicación.
 * @param gradient Gradiente lineal aplicado a la tarjeta de la aplicación.
 * @param accentColor Color de acento asociado a la aplicación.
 */
data class OrionApp(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val gradient: Brush,
    val accentColor: Color
)

/**
 * Lista de aplicaciones predeterminadas del ecosistema Orion.
 * Incluye el icono, el gradiente y el color de acento de cada una.
 */
val OrionDefaultApps = listOf(
    OrionApp(
        id = "Biblia",
        title = "Biblia",
        icon = Icons.Rounded.MenuBook,
        gradient = Brush.linearGradient(listOf(Color(0xFF1D4ED8), Color(0xFF3B82F6))),
        accentColor = Color(0xFF60A5FA)
    ),
    OrionApp(
        id = "Himnario",
        title = "Himnario",
        icon = Icons.Rounded.MusicNote,
        gradient = Brush.linearGradient(listOf(Color(0xFF6D28D9), Color(0xFF8B5CF6))),
        accentColor = Color(0xFFA78BFA)
    ),
    OrionApp(
        id = "Networks",
        title = "Networks",
        icon = Icons.Rounded.SmartDisplay,
        gradient = Brush.linearGradient(listOf(Color(0xFFB91C1C), Color(0xFFEF4444))),
        accentColor = Color(0xFFF87171)
    ),
    OrionApp(
        id = "Ruleta",
        title = "Ruleta",
        icon = Icons.Rounded.Adjust,
        gradient = Brush.linearGradient(listOf(Color(0xFF0E7490), Color(0xFF06B6D4))),
        accentColor = Color(0xFF22D3EE)
    ),
    OrionApp(
        id = "Presentaciones",
        title = "Presentaciones",
        icon = Icons.Rounded.Slideshow,
        gradient = Brush.linearGradient(listOf(Color(0xFF047857), Color(0xFF10B981))),
        accentColor = Color(0xFF34D399)
    ),
    OrionApp(
        id = "Galeria",
        title = "Galería",
        icon = Icons.Rounded.Image,
        gradient = Brush.linearGradient(listOf(Color(0xFF0F766E), Color(0xFF14B8A6))),
        accentColor = Color(0xFF2DD4BF)
    ),
    OrionApp(
        id = "Cronometro",
        title = "Cronómetro",
        icon = Icons.Rounded.Timer,
        gradient = Brush.linearGradient(listOf(Color(0xFF334155), Color(0xFF64748B))),
        accentColor = Color(0xFF94A3B8)
    ),
    OrionApp(
        id = "Player",
        title = "Player",
        icon = Icons.Rounded.PlayArrow,
        gradient = Brush.linearGradient(listOf(Color(0xFFC2410C), Color(0xFFF97316))),
        accentColor = Color(0xFFFB923C)
    ),
    OrionApp(
        id = "BoxJA",
        title = "BoxJA",
        icon = Icons.Rounded.HelpOutline,
        gradient = Brush.linearGradient(listOf(Color(0xFF4C1D95), Color(0xFF7C3AED))),
        accentColor = Color(0xFFA78BFA)
    ),
    OrionApp(
        id = "Configuraciones",
        title = "Ajustes",
        icon = Icons.Rounded.Settings,
        gradient = Brush.linearGradient(listOf(Color(0xFF27272A), Color(0xFF52525B))),
        accentColor = Color(0xFFA1A1AA)
    )
)
