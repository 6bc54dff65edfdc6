/*
 * Pins the home screen's default app list, in order, and the roles of the dark colour scheme; it
 * runs as a plain JUnit test because it reads only Kotlin values and Compose types.
 */
package com.fenrira.orionbox

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradient
import com.fenrira.orionbox.ui.home.OrionDefaultApps
import com.fenrira.orionbox.ui.theme.OrionColorScheme
import com.fenrira.orionbox.ui.theme.OrionDarkBg
import com.fenrira.orionbox.ui.theme.OrionSurfaceBg
import com.fenrira.orionbox.ui.theme.OrionTextPrimary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogueTest {
    @Test
    fun defaultAppsAndDarkColorScheme() {
        assertEquals(
            listOf("Biblia", "Himnario", "Networks", "Ruleta", "Presentaciones", "Galería", "Cronómetro", "Player", "BoxJA", "Ajustes"),
            OrionDefaultApps.map { it.title })
        val settings = OrionDefaultApps.last()
        // The last tile's id differs from its title, Ajustes, and icons are compared by name.
        assertEquals("Configuraciones", settings.id)
        assertEquals("Rounded.Settings", settings.icon.name)
        assertEquals("Rounded.MenuBook", OrionDefaultApps.first().icon.name)
        assertTrue(settings.gradient is LinearGradient)
        assertEquals(Color(0xFFA1A1AA), settings.accentColor)

        // The background, surface and text roles map to the shared theme constants; only primary
        // is checked against a literal colour.
        assertEquals(OrionDarkBg, OrionColorScheme.background)
        assertEquals(OrionSurfaceBg, OrionColorScheme.surface)
        assertEquals(OrionTextPrimary, OrionColorScheme.onSurface)
        assertEquals(Color(0xFF38BDF8), OrionColorScheme.primary)
    }
}
