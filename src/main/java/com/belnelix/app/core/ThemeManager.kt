/*
 * Holds the app theme in Compose state, seeded from the stored Prefs string, and writes each
 * selection back so it persists.
 */
package com.belnelix.app.core

import androidx.compose.runtime.mutableStateOf

/** Reactive theme holder backed by [Prefs]. */
class ThemeManager {
    /**
     * Any stored value other than "light" or "dark" falls back to System.
     */
    private val themeState =
        mutableStateOf(
            when (Prefs.theme) {
                "light" -> AppTheme.Light
                "dark" -> AppTheme.Dark
                else -> AppTheme.System
            },
        )

    private fun setTheme(theme: AppTheme) {
        themeState.value = theme
    }

    val theme: AppTheme get() = themeState.value

    fun select(value: AppTheme) {
        setTheme(value)
        // Uses the same strings the initializer reads, so a restart restores the choice.
        Prefs.theme = when (value) {
            AppTheme.System -> "system"
            AppTheme.Light -> "light"
            AppTheme.Dark -> "dark"
        }
    }
}
