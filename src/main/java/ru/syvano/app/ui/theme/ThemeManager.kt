/*
 * Persists the theme mode and background look (variant, opacity, blur) in a dedicated preferences
 * DataStore and exposes them as Flows. Readers map stored values to typed results with defaults,
 * so an empty store gives DARK and the default background. Each setter is a suspend function doing
 * one edit, and the Flows emit again after every change.
 */
package ru.syvano.app.ui.theme

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The theme and background choices, in a store of their own.
val Context.themeDataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_settings")

object ThemeManager {

    // The theme is saved as a fixed lowercase string, not the enum name, so renaming a constant
    // leaves saved values readable.
    private val KEY_THEME   = stringPreferencesKey("theme_mode")
    private val KEY_BG_VARIANT = stringPreferencesKey("bg_variant")
    private val KEY_BG_ALPHA   = floatPreferencesKey("bg_alpha")
    private val KEY_BG_BLUR    = floatPreferencesKey("bg_blur")

    enum class ThemeMode(val label: String) {
        DARK("Тёмная"),
        LIGHT("Светлая"),
        OLED("OLED")
    }

    // ── Режим темы ────────────────────────────────────────────────────────────

    fun getThemeMode(context: Context): Flow<ThemeMode> =
        context.themeDataStore.data.map { prefs ->
            when (prefs[KEY_THEME]) {
                "light" -> ThemeMode.LIGHT
                "oled"  -> ThemeMode.OLED
                else    -> ThemeMode.DARK
            }
        }

    suspend fun setThemeMode(context: Context, mode: ThemeMode) {
        context.themeDataStore.edit { prefs ->
            prefs[KEY_THEME] = when (mode) {
                ThemeMode.DARK  -> "dark"
                ThemeMode.LIGHT -> "light"
                ThemeMode.OLED  -> "oled"
            }
        }
    }

    // ── Фон ───────────────────────────────────────────────────────────────────

    fun getBackground(context: Context): Flow<BackgroundSettings> =
        context.themeDataStore.data.map { prefs ->
            BackgroundSettings(
                variant = prefs[KEY_BG_VARIANT] ?: "standart",
                alpha   = prefs[KEY_BG_ALPHA]   ?: 0.65f,
                blur    = prefs[KEY_BG_BLUR]    ?: 12f
            )
        }

    suspend fun setBgVariant(context: Context, variant: String) {
        context.themeDataStore.edit { prefs -> prefs[KEY_BG_VARIANT] = variant }
    }

    suspend fun setBgAlpha(context: Context, alpha: Float) {
        context.themeDataStore.edit { prefs ->
            prefs[KEY_BG_ALPHA] = alpha.coerceIn(0f, 1f)
        }
    }

    suspend fun setBgBlur(context: Context, blur: Float) {
        context.themeDataStore.edit { prefs ->
            prefs[KEY_BG_BLUR] = blur.coerceIn(0f, 30f)
        }
    }

    suspend fun resetBackground(context: Context) {
        // All three keys change in one edit, so collectors of getBackground see a single update
        // rather than three.
        context.themeDataStore.edit { prefs ->
            prefs[KEY_BG_VARIANT] = "standart"
            prefs[KEY_BG_ALPHA]   = 0.65f
            prefs[KEY_BG_BLUR]    = 12f
        }
    }
}
