/*
 * Tests the settings view model against the stub server: how the sync interval and Wi-Fi option
 * shape the periodic work, the update check and APK download against the stub's release, and what
 * logout keeps. The viewModel helper logs in and installs a synchronous test work manager before
 * building through the generated factory. It then waits for the update check that starts on its
 * own, so later checks begin idle. Update results are compared with the version code of the
 * installed package.
 */
package com.jalnenor.sync

import android.app.Application
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalnenor.sync.data.preferences.AppPreferences
import com.jalnenor.sync.ui.settings.SettingsViewModel
import com.jalnenor.sync.ui.settings.SettingsViewModel_Factory
import com.jalnenor.sync.ui.theme.AppThemeMode
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val g = TestGraph()

    @After fun tearDown() = g.close()

    /**
     * Lazy, so the package manager is queried only by tests that compare versions.
     */
    private val installedVersionCode by lazy {
        PackageInfoCompat.getLongVersionCode(g.app.packageManager.getPackageInfo(g.app.packageName, 0))
    }

    /** A logged-in view model whose silent update check has finished. */
    private fun viewModel(): SettingsViewModel {
        g.login()
        // Installed before the view model, so any work it schedules lands in the test work
        // manager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            g.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return SettingsViewModel_Factory.newInstance(g.repository, g.dataStore, g.cookieJar, g.prefs, g.baseUrlHolder, g.app)
            .also { vm -> awaitUntil("silent update check") { !vm.state.value.isCheckingUpdate } }
    }

    private fun SettingsViewModel.checkedMessage(): String? {
        checkForAppUpdate()
        // An error also ends the wait, but only the update message is returned.
        awaitUntil("update check") { state.value.updateMessage != null || state.value.errorMessage != null }
        return state.value.updateMessage
    }

    @Test
    fun syncIntervalSchedulesPeriodicWorkWithWifiConstraintOrCancelsIt() {
        val vm = viewModel()
        // single() fails unless exactly one entry exists under the unique name, so each reschedule
        // must replace the earlier work rather than add to it.
        fun work() = WorkManager.getInstance(g.app).getWorkInfosForUniqueWork("jalnenor_periodic_sync").get().single()

        vm.setSyncInterval(30)
        awaitUntil("interval stored") { vm.state.value.syncIntervalMinutes == 30 }
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        // 30 minutes is a repeat interval of 1,800,000 ms, and by default the network only has to
        // be connected.
        assertEquals(TimeUnit.MINUTES.toMillis(30), work().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work().constraints.requiredNetworkType)

        vm.setWifiOnly(true)
        // Wi-Fi only changes the constraint to unmetered and keeps the 30-minute period.
        awaitUntil("Wi-Fi only") { work().constraints.requiredNetworkType == NetworkType.UNMETERED }
        assertEquals(TimeUnit.MINUTES.toMillis(30), work().periodicityInfo!!.repeatIntervalMillis)

        vm.setSyncInterval(0)
        // An interval of 0 turns sync off by cancelling the unique work.
        awaitUntil("sync off") { work().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun updateCheckComparesVersionCode() {
        // The stub offers the installed version itself, so there is nothing newer.
        g.server.releaseVersionCode = installedVersionCode
        val vm = viewModel()
        assertEquals("JalneNor is up to date", vm.checkedMessage())
        g.server.releaseVersionCode = installedVersionCode + 1
        // One above the installed code counts as newer, and the message adds .0, so a code of 7
        // would read "Update 7.0 is available".
        assertEquals("Update ${installedVersionCode + 1}.0 is available", vm.checkedMessage())
    }

    @Test
    fun downloadWritesApkAndAsksForInstallPermission() {
        g.server.releaseVersionCode = installedVersionCode + 1
        val vm = viewModel()
        vm.downloadAndInstallUpdate()
        // Waits past both the download flag and the interim progress text, so the final message is
        // in place.
        awaitUntil("download") { !vm.state.value.isDownloadingUpdate && vm.state.value.updateMessage != "Downloading update..." }
        assertEquals(null, vm.state.value.errorMessage)
        // The saved file matches the stub's APK byte for byte.
        assertArrayEquals(g.server.apk, File(vm.state.value.downloadedUpdatePath!!).readBytes())

        // Installing first opens the system screen for allowing unknown sources for this package,
        // and the message asks for that permission.
        val settings = shadowOf(g.app as Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${g.app.packageName}", settings.dataString)
        assertTrue(vm.state.value.updateMessage!!.startsWith("Allow JalneNor to install unknown apps"))
    }

    @Test
    fun logoutKeepsThemeAndClearsTheRest() = runBlocking {
        val vm = viewModel()
        vm.setThemeMode(AppThemeMode.DARK)
        vm.setSyncInterval(30)
        awaitUntil("settings stored") { vm.state.value.themeMode == AppThemeMode.DARK && vm.state.value.syncIntervalMinutes == 30 }

        vm.logout()
        // 60 is the default interval, so this wait shows the reset has reached state.
        awaitUntil("logout") { vm.state.value.syncIntervalMinutes == 60 }
        // Only the theme key remains in the data store; the interval and every other key are
        // removed.
        assertEquals(mapOf(Pair(AppPreferences.KEY_THEME_MODE, AppThemeMode.DARK.value)), g.dataStore.data.first().asMap())
        assertEquals(AppThemeMode.DARK, vm.state.value.themeMode)
        // The base URL in shared preferences is cleared as well.
        assertEquals(null, g.prefs.getString("base_url", null))
    }
}
