/*
 * Exercises the login view model against the stub server: input checks and server errors, storing
 * the base URL and username after success, resuming or expiring a stored session, and the
 * biometric gate. Every view model is awaited past its start-up session check, so each test begins
 * from a settled state. loginAs fills the three fields, submits, waits for loading to end and
 * returns the error message, which is null on success.
 */
package com.jalnenor.sync

import androidx.datastore.preferences.core.edit
import com.jalnenor.sync.sync.SyncWorker
import com.jalnenor.sync.ui.login.LoginViewModel
import com.jalnenor.sync.ui.login.LoginViewModel_Factory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val g = TestGraph()

    @After fun tearDown() = g.close()

    private fun viewModel(): LoginViewModel =
        LoginViewModel_Factory.newInstance(g.api, g.dataStore, g.prefs, g.baseUrlHolder).also { vm ->
            awaitUntil("session check") { !vm.state.value.isCheckingSession }
        }

    private fun LoginViewModel.loginAs(url: String, user: String, password: String): String? {
        onServerUrlChange(url)
        onUsernameChange(user)
        onPasswordChange(password)
        login()
        awaitUntil("login") { !state.value.isLoading }
        return state.value.error
    }

    @Test
    fun loginStoresUrlAndUserAndSucceeds() = runBlocking {
        val vm = viewModel()
        // The URL is given with a trailing slash, but the stored and held base URL lack it, so the
        // slash is trimmed before saving.
        assertEquals(null, vm.loginAs(g.server.url + "/", MediaServerStub.USERNAME, MediaServerStub.PASSWORD))
        assertTrue(vm.state.value.loginSuccess)
        val prefs = g.dataStore.data.first()
        assertEquals(g.server.url, prefs[SyncWorker.KEY_BASE_URL])
        assertEquals(MediaServerStub.USERNAME, prefs[LoginViewModel.KEY_USERNAME])
        assertEquals(g.server.url, g.baseUrlHolder.url)
        // A later repository call succeeds, so this login's session and base URL reach the
        // repository.
        assertTrue(g.repository.getMe().isSuccess)
    }

    @Test
    fun loginErrors() {
        val vm = viewModel()
        // A URL made only of whitespace counts as missing. An empty password fails the credentials
        // check, and a wrong one comes back as the server's rejection text.
        assertEquals("Server URL is required", vm.loginAs(" ", "demo", "x"))
        assertEquals("Username and password required", vm.loginAs(g.server.url, "demo", ""))
        assertEquals("Invalid username or password", vm.loginAs(g.server.url, "demo", "wrong"))
        // With the server stopped, the exact message is not fixed; the test checks only that some
        // error is shown and login does not succeed.
        g.server.stop()
        assertTrue(vm.loginAs(g.server.url, "demo", "demo-pass")!!.isNotBlank())
        assertEquals(false, vm.state.value.loginSuccess)
    }

    @Test
    fun storedSessionResumesOrSaysItExpired() = runBlocking {
        g.login()
        // A session left by an earlier login is accepted at start-up with no fields entered.
        assertTrue(viewModel().state.value.loginSuccess)

        // Without cookies, the stored session fails its check and start-up reports it as expired.
        g.cookieJar.clear()
        val expired = viewModel()
        assertEquals(false, expired.state.value.loginSuccess)
        assertEquals("Session expired. Login again.", expired.state.value.error)
    }

    @Test
    fun biometricSessionWaitsForUnlock() = runBlocking {
        g.login()
        g.dataStore.edit { it[LoginViewModel.KEY_BIOMETRIC_ENABLED] = true }
        val vm = viewModel()
        // With the flag on, a valid session is held back until unlock.
        assertTrue(vm.state.value.biometricRequired)
        assertEquals(false, vm.state.value.loginSuccess)
        vm.unlockWithBiometric()
        awaitUntil("unlock") { vm.state.value.loginSuccess }
    }

    @Test
    fun biometricFlagIsStoredOnlyWhenOptedInAndAvailable() = runBlocking {
        val vm = viewModel()
        // The three pairs cover opting in without the hardware, the hardware without opting in,
        // and both; only the last stores true.
        for ((optIn, available) in listOf(true to false, false to true, true to true)) {
            vm.onBiometricOptInChange(optIn)
            vm.setBiometricAvailable(available)
            assertEquals(null, vm.loginAs(g.server.url, MediaServerStub.USERNAME, MediaServerStub.PASSWORD))
            // The first pair expects false, not null, so the key is written even when biometrics
            // stay off.
            assertEquals(optIn && available, g.dataStore.data.first()[LoginViewModel.KEY_BIOMETRIC_ENABLED])
        }
    }
}
