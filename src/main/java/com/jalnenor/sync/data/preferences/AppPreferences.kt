/*
 * Holds the DataStore preferences key under which the theme mode is stored as a string.
 */
package com.jalnenor.sync.data.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

object AppPreferences {
    val KEY_THEME_MODE: Preferences.Key<String> = stringPreferencesKey("theme_mode")
}
