/*
 * Drives a login screen through one StateFlow of LoginUiState, and every handler changes it by
 * copying the current value. On creation it reads the saved DataStore preferences and restores the
 * username and server URL. It then either waits for a biometric unlock, checks the stored session
 * through the me endpoint, or just shows the form. login validates the input, normalizes the URL
 * into BaseUrlHolder and SharedPreferences before calling the API, and on success saves the URL,
 * username and biometric flag for the next launch. unlockWithBiometric reuses the same session
 * check that startup uses.
 */
package com.jalnenor.sync.ui.login

import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnenor.sync.data.api.JalneNorApi
import com.jalnenor.sync.data.api.LoginRequest
import com.jalnenor.sync.di.BaseUrlHolder
import com.jalnenor.sync.sync.SyncWorker
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val api: JalneNorApi,
    private val dataStore: DataStore<Preferences>,
    private val sharedPrefs: SharedPreferences,
    private val baseUrlHolder: BaseUrlHolder,
) : ViewModel() {

    /**
     * All writes go through update, so coroutines that change different fields at the same time do
     * not overwrite each other's changes.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    companion object {
        private const val TAG = "LoginVM"
        val KEY_USERNAME = stringPreferencesKey("saved_username")
        val KEY_BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
    }

    init {
        viewModelScope.launch {
            try {
                // Only the first snapshot is read, so later DataStore edits, such as the one after
                // a successful login, do not run this startup logic again.
                val prefs = withContext(Dispatchers.IO) { dataStore.data.first() }
                val savedUrl = prefs[SyncWorker.KEY_BASE_URL]
                val savedUsername = prefs[KEY_USERNAME]
                val biometric = prefs[KEY_BIOMETRIC_ENABLED] ?: false

                if (savedUsername != null) {
                    _state.update {
                        // biometricOptIn starts from the stored flag, so the next successful login
                        // saves the same choice unless the user unchecks it.
                        it.copy(username = savedUsername, biometricEnabled = biometric, biometricOptIn = biometric)
                    }
                }

                if (savedUrl != null) {
                    _state.update { it.copy(serverUrl = savedUrl, biometricEnabled = biometric) }
                    // The holder gets the URL without a trailing slash, while SharedPreferences
                    // gets it as stored. login already stores a trimmed URL, so the two normally
                    // match.
                    baseUrlHolder.url = savedUrl.trimEnd('/')
                    sharedPrefs.edit().putString("base_url", savedUrl).apply()
                    if (biometric) {
                        // With biometrics enabled, startup stops here and leaves the session check
                        // to unlockWithBiometric. isCheckingSession is cleared so the screen can
                        // leave its checking state.
                        _state.update { it.copy(biometricRequired = true, isCheckingSession = false) }
                        return@launch
                    }
                    // Server URL only — verify the session
                    verifyExistingSession()
                } else {
                    // Without a saved URL there is no session to check, so the form is shown
                    // straight away.
                    _state.update { it.copy(isCheckingSession = false) }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Session check failed: ${t::class.simpleName}: ${t.message}")
                // Any failure while reading preferences falls back to the empty form instead of
                // leaving the screen in its checking state.
                _state.update { it.copy(isCheckingSession = false) }
            }
        }
    }

    fun onServerUrlChange(url: String) {
        _state.update { it.copy(serverUrl = url, error = null) }
    }

    fun onUsernameChange(username: String) {
        _state.update { it.copy(username = username, error = null) }
    }

    fun onPasswordChange(password: String) {
        _state.update { it.copy(password = password, error = null) }
    }

    fun onRememberMeChange(checked: Boolean) {
        _state.update { it.copy(rememberMe = checked) }
    }

    fun togglePasswordVisibility() {
        _state.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun setBiometricAvailable(available: Boolean) {
        _state.update { it.copy(biometricAvailable = available) }
    }

    fun onBiometricOptInChange(checked: Boolean) {
        _state.update { it.copy(biometricOptIn = checked) }
    }

    fun unlockWithBiometric() {
        // isLoading is set before the check, so a login call made meanwhile returns early at its
        // isLoading guard.
        _state.update { it.copy(biometricRequired = true, isLoading = true, error = null) }
        verifyExistingSession()
    }

    fun biometricFailed(message: String) {
        // biometricRequired stays true so the user can try the biometric unlock again, and the
        // message is shown.
        _state.update { it.copy(biometricRequired = true, isLoading = false, error = message) }
    }

    fun usePasswordInstead() {
        // The password is cleared so the fallback form never holds an old value.
        _state.update { it.copy(biometricRequired = false, password = "", error = null) }
    }

    fun login() {
        val current = _state.value
        // This stops duplicate submissions while a request is in flight.
        if (current.isLoading) return
        if (current.serverUrl.isBlank()) {
            _state.update { it.copy(error = "Server URL is required") }
            return
        }
        if (current.username.isBlank() || current.password.isBlank()) {
            _state.update { it.copy(error = "Username and password required") }
            return
        }

        _state.update { it.copy(isLoading = true, error = null) }

        var baseUrl = current.serverUrl.trim().trimEnd('/')
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "https://$baseUrl"
        }
        // The holder and the "base_url" preference are written before the request, so they keep
        // this URL even if the login then fails.
        baseUrlHolder.url = baseUrl
        sharedPrefs.edit().putString("base_url", baseUrl).apply()
        Log.i(TAG, "Login attempt to $baseUrl/${current.username}")

        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.login(LoginRequest(
                        username = current.username,
                        password = current.password,
                        rememberMe = current.rememberMe,
                    ))
                }

                Log.i(TAG, "Login response: ${response.code()}")

                if (!response.isSuccessful) {
                    val errorMsg = try {
                        val raw = response.errorBody()?.string() ?: ""
                        // This takes the first "error" string value from a JSON error body, so
                        // {"error":"Bad password"} gives "Bad password". An escaped quote ends the
                        // match early, and no match gives, for example, "HTTP 401".
                        val match = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(raw)
                        match?.groupValues?.get(1) ?: "HTTP ${response.code()}"
                    } catch (_: Throwable) { "HTTP ${response.code()}" }
                    Log.w(TAG, "Login HTTP error: $errorMsg")
                    _state.update { it.copy(isLoading = false, error = errorMsg) }
                    return@launch
                }

                val body = response.body()
                // A 2xx response still counts as a failure unless success is true and a user is
                // present. In that case the body's error text is shown.
                if (body?.success == true && body.user != null) {
                    Log.i(TAG, "Login successful, user=${body.user.username}")
                    withContext(Dispatchers.IO) {
                        dataStore.edit { prefs ->
                            prefs[SyncWorker.KEY_BASE_URL] = baseUrl
                            prefs[KEY_USERNAME] = current.username
                            // Biometric unlock is saved only if the user opted in and
                            // setBiometricAvailable reported the device capable, so the next
                            // startup asks for it only then.
                            prefs[KEY_BIOMETRIC_ENABLED] = current.biometricOptIn && current.biometricAvailable
                        }
                    }
                    _state.update { it.copy(isLoading = false, loginSuccess = true) }
                } else {
                    val errorMsg = body?.error ?: "Login failed (no user in response)"
                    Log.w(TAG, "Login failed: $errorMsg")
                    _state.update { it.copy(isLoading = false, error = errorMsg) }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Login exception", t)
                // The exception type and message are shown directly, for example
                // "SocketTimeoutException: timeout".
                _state.update { it.copy(isLoading = false, error = "${t::class.simpleName}: ${t.message}") }
            }
        }
    }

    /**
     * Checks whether the stored session is still valid via the me endpoint.
     */
    private fun verifyExistingSession() {
        viewModelScope.launch {
            try {
                _state.update { it.copy(isLoading = true, error = null) }
                val response = withContext(Dispatchers.IO) { api.me() }
                // Elvis binds tighter than >, so this reads (id ?: 0) > 0. A missing body, a null
                // id or an id of 0 all count as an invalid session.
                if (response.isSuccessful && response.body()?.id ?: 0 > 0) {
                    Log.i(TAG, "Existing session valid")
                    _state.update {
                        it.copy(
                            biometricRequired = false,
                            isCheckingSession = false,
                            isLoading = false,
                            loginSuccess = true,
                        )
                    }
                } else {
                    // biometricRequired is cleared so the password form appears with the message,
                    // and loginSuccess is left unchanged.
                    _state.update {
                        it.copy(
                            biometricRequired = false,
                            isCheckingSession = false,
                            isLoading = false,
                            error = "Session expired. Login again.",
                        )
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Session verification failed", t)
                // A network or parsing failure ends the check like an expired session, but shows
                // the exception message instead.
                _state.update {
                    it.copy(
                        biometricRequired = false,
                        isCheckingSession = false,
                        isLoading = false,
                        error = "Session check failed: ${t.message}",
                    )
                }
            }
        }
    }
}
