/*
 * Describes the settings screen state as one value holding sync preferences, theme, cache and
 * storage figures, app version, update check and download progress, and messages.
 */
package com.jalnenor.sync.ui.settings

import com.jalnenor.sync.data.api.AndroidAppRelease
import com.jalnenor.sync.data.api.StorageInfo
import com.jalnenor.sync.ui.theme.AppThemeMode

/**
 * Every field has a default, so SettingsUiState() is a full starting state with a 60-minute
 * interval, system theme and nothing loading; storageSize is kept as text.
 */
data class SettingsUiState(
    val syncIntervalMinutes: Int = 60,
    val wifiOnly: Boolean = false,
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val mediaCount: Int = 0,
    val storageSize: String = "0",
    val isClearingCache: Boolean = false,
    val storageInfo: StorageInfo? = null,
    val isLoadingStorage: Boolean = false,
    val currentVersionName: String = "",
    val currentVersionCode: Long = 0,
    val latestRelease: AndroidAppRelease? = null,
    val isCheckingUpdate: Boolean = false,
    val isDownloadingUpdate: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadedUpdatePath: String? = null,
    val updateMessage: String? = null,
    val errorMessage: String? = null,
)
