/*
 * Checks that ThemeManager stores the theme mode and background choices, clamps out-of-range alpha
 * and blur, and that resetBackground brings back the BackgroundSettings defaults.
 */
package ru.syvano.app.ui.theme

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {
    @Test
    fun choicesAreStoredClampedAndResetToTheDefaults() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        ThemeManager.setThemeMode(context, ThemeManager.ThemeMode.OLED)
        ThemeManager.setBgVariant(context, "official")
        // 1.5 reads back as 1f.
        ThemeManager.setBgAlpha(context, 1.5f)
        // 40 reads back as 30f.
        ThemeManager.setBgBlur(context, 40f)
        assertEquals(ThemeManager.ThemeMode.OLED, ThemeManager.getThemeMode(context).first())
        assertEquals(BackgroundSettings("official", 1f, 30f), ThemeManager.getBackground(context).first())

        ThemeManager.resetBackground(context)
        assertEquals(BackgroundSettings(), ThemeManager.getBackground(context).first())
    }
}
