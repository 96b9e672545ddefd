/*
 * Picks a light or dark Material 3 colour scheme from the stored theme mode and wraps the given
 * content in it.
 */
package com.jalnenor.sync.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes set the same brand colour for primary and secondary, and all other roles keep the
 * Material defaults.
 */
private val LightColors = lightColorScheme(
    primary = JalneNorPurple,
    onPrimary = Color.White,
    secondary = JalneNorPurple,
    onSecondary = Color.White,
)

private val DarkColors = darkColorScheme(
    primary = JalneNorPurple,
    onPrimary = Color.White,
    secondary = JalneNorPurple,
    onSecondary = Color.White,
)

/** The app's Material 3 theme; [themeMode] is the stored choice, SYSTEM follows the device. */
@Composable
fun JalneNorTheme(
    themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM asks the device on each composition, while LIGHT and DARK ignore the device setting.
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
