package com.jalnenor.sync.ui.theme

/** The theme choice as stored in DataStore under [com.jalnenor.sync.data.preferences.AppPreferences.KEY_THEME_MODE]. */
enum class AppThemeMode(val value: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        // Unset or unknown stored values follow the system.
        fun fromValue(value: String?): AppThemeMode = entries.firstOrNull { it.value == value } ?: SYSTEM
    }
}
