/*
 * Extension for a DataStore edit block that wipes all stored preferences but restores the theme
 * mode if one was set.
 */
package com.jalnenor.sync.ui.home

import androidx.datastore.preferences.core.MutablePreferences
import com.jalnenor.sync.data.preferences.AppPreferences

internal fun MutablePreferences.clearPreservingThemeMode() {
    // Keep the theme preference, clear everything else
    val theme = this[AppPreferences.KEY_THEME_MODE]
    clear()
    theme?.let { this[AppPreferences.KEY_THEME_MODE] = it }
}
