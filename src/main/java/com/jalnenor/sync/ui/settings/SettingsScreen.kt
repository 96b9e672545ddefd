/*
 * Builds the settings page from SettingsViewModel state: sync interval and Wi-Fi-only choices,
 * theme mode, local and server storage figures, the app update check, download and install, and
 * logout. Each control reads one field of the state and writes back through a view model call, so
 * what is shown changes only when the view model emits new state. The update section shares one
 * busy flag across its three buttons. Logout runs the view model step before handing navigation to
 * the caller.
 */
package com.jalnenor.sync.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalnenor.sync.ui.theme.AppThemeMode

// Sync interval choices in minutes; 0 turns periodic sync off.
private val SYNC_INTERVALS = listOf(0 to "Off", 15 to "15 min", 30 to "30 min", 60 to "1 h", 360 to "6 h", 1440 to "24 h")

/**
 * Converts bytes to mebibytes with one decimal, so 1572864 gives "1.5 MB". String.format uses the
 * default locale, so the decimal mark may be a comma.
 */
private fun mib(bytes: Long) = "%.1f MB".format(bytes / (1024.0 * 1024.0))

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onPushSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // Every section below re-renders from this one collected state value.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Sync interval", style = MaterialTheme.typography.titleMedium)
            // FlowRow wraps the six interval chips onto further lines on narrow screens instead of
            // cutting them off.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is destructured into minutes and label. A stored interval that is not
                // in the list leaves no chip selected.
                SYNC_INTERVALS.forEach { (minutes, label) ->
                    FilterChip(
                        selected = state.syncIntervalMinutes == minutes,
                        onClick = { viewModel.setSyncInterval(minutes) },
                        label = { Text(label) },
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Wi-Fi only", modifier = Modifier.weight(1f))
                // The switch hands the new checked value straight to setWifiOnly and shows
                // whatever wifiOnly the state holds.
                Switch(checked = state.wifiOnly, onCheckedChange = viewModel::setWifiOnly)
            }
            ListItem(
                headlineContent = { Text("Push settings") },
                modifier = Modifier.clickable(onClick = onPushSettings),
            )
            HorizontalDivider()

            Text("Theme", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chip labels come from the enum names, so SYSTEM is shown as "System"; renaming a
                // constant changes its label.
                AppThemeMode.entries.forEach { mode ->
                    FilterChip(
                        selected = state.themeMode == mode,
                        onClick = { viewModel.setThemeMode(mode) },
                        label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
            HorizontalDivider()

            Text("Storage", style = MaterialTheme.typography.titleMedium)
            // storageSize is printed as the state gives it, followed by MB, without going through
            // mib.
            Text("Local media: ${state.mediaCount} files, ${state.storageSize} MB")
            if (state.isLoadingStorage) CircularProgressIndicator()
            // Server usage appears only once storageInfo is non-null, and used and limit are
            // formatted by mib as byte counts.
            state.storageInfo?.let { Text("Server storage: ${mib(it.used)} of ${mib(it.limit)}") }
            // While a cache clear runs, the button is disabled and relabelled, so a second clear
            // cannot be started from here.
            OutlinedButton(
                onClick = { viewModel.clearLocalCache() },
                enabled = !state.isClearingCache,
            ) { Text(if (state.isClearingCache) "Clearing..." else "Clear local cache") }
            HorizontalDivider()

            Text("App update", style = MaterialTheme.typography.titleMedium)
            Text("Version ${state.currentVersionName} (${state.currentVersionCode})")
            // Checking or downloading disables all three update buttons at once, so a check, a
            // download and an install cannot be started alongside one another.
            val busy = state.isCheckingUpdate || state.isDownloadingUpdate
            OutlinedButton(onClick = { viewModel.checkForAppUpdate() }, enabled = !busy) {
                Text(if (state.isCheckingUpdate) "Checking..." else "Check for update")
            }
            // A missing release counts as version code 0, so the download button shows only when a
            // fetched release has a higher code, e.g. 42 against an installed 41.
            if ((state.latestRelease?.versionCode ?: 0) > state.currentVersionCode) {
                Button(onClick = { viewModel.downloadAndInstallUpdate() }, enabled = !busy) {
                    Text("Download update")
                }
            }
            if (state.isDownloadingUpdate) {
                // The progress lambda reads downloadProgress at draw time, and the indicator
                // expects a fraction from 0 to 1.
                LinearProgressIndicator(progress = { state.downloadProgress }, modifier = Modifier.fillMaxWidth())
            }
            // The install button appears whenever a downloaded file path is held, independent of
            // the version comparison above.
            if (state.downloadedUpdatePath != null) {
                Button(onClick = { viewModel.installDownloadedUpdate() }, enabled = !busy) {
                    Text("Install downloaded update")
                }
            }
            // Update status and errors are shown for as long as the view model keeps them
            // non-null.
            state.updateMessage?.let { Text(it) }
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            HorizontalDivider()

            // Within one click, the view model's logout runs first and then onLogout hands
            // navigation to the caller.
            Button(
                onClick = {
                    viewModel.logout()
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Logout") }
        }
    }
}
