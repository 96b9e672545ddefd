/*
 * Draws the login screen from LoginViewModel's state and sends every edit and button press back to
 * it, so the screen holds no state of its own. It shows a spinner while the session check runs,
 * then either a biometric unlock choice or the server, username and password form. Once the view
 * model sets loginSuccess, the caller's onLoginSuccess runs. Biometric results come back through
 * the prompt's callback into the view model. Shared files handed in by the caller are only counted
 * here, as a note under the button.
 */
package com.jalnenor.sync.ui.login

import android.net.Uri
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel

@Composable
fun LoginScreen(
    viewModel: LoginViewModel = hiltViewModel(),
    incomingSharedUris: List<Uri>,
    onLoginSuccess: () -> Unit,
) {
    // Every field below reads from this one state object, so any change in the view model redraws
    // the form.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // BiometricPrompt only works on a FragmentActivity; elsewhere the unlock button does nothing.
    val activity = context as? FragmentActivity

    // Runs once when the screen enters composition and reports whether weak biometrics can be used
    // on this device; the opt-in checkbox below depends on that answer.
    LaunchedEffect(Unit) {
        viewModel.setBiometricAvailable(
            BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS,
        )
    }

    // Keyed on the flag, so the callback runs once when it turns true.
    LaunchedEffect(state.loginSuccess) {
        // This also fires when loginSuccess is already true on the first composition.
        if (state.loginSuccess) onLoginSuccess()
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // While the session check runs only the spinner is shown; returning from the Surface
        // content skips the form, the loading spinner and the error line.
        if (state.isCheckingSession) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Surface
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("JalneNor Sync", style = MaterialTheme.typography.headlineMedium)

            // biometricRequired replaces the whole form with the unlock button, and the password
            // link asks the view model to switch back.
            if (state.biometricRequired) {
                // Disabled while loading, so no new prompt can start during a login in progress.
                Button(
                    onClick = { activity?.let { showBiometricPrompt(it, viewModel) } },
                    enabled = !state.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Unlock with biometrics") }
                TextButton(onClick = { viewModel.usePasswordInstead() }) { Text("Use password instead") }
            } else {
                // Each field writes through the view model's change handler and shows the value
                // that comes back in state.
                OutlinedTextField(
                    value = state.serverUrl,
                    onValueChange = viewModel::onServerUrlChange,
                    label = { Text("Server URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = state.username,
                    onValueChange = viewModel::onUsernameChange,
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // passwordVisible switches the masking and the eye icon together.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::onPasswordChange,
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    trailingIcon = {
                        IconButton(onClick = { viewModel.togglePasswordVisibility() }) {
                            Icon(
                                if (state.passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (state.passwordVisible) "Hide password" else "Show password",
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = state.rememberMe, onCheckedChange = viewModel::onRememberMeChange)
                    Text("Remember me")
                }
                if (state.biometricAvailable) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = state.biometricOptIn, onCheckedChange = viewModel::onBiometricOptInChange)
                        Text("Unlock with biometrics next time")
                    }
                }
                // Disabled while loading, so a second login can't start before the first finishes.
                Button(
                    onClick = { viewModel.login() },
                    enabled = !state.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Log in") }
                // Only the count is shown; the URIs themselves are not used here.
                if (incomingSharedUris.isNotEmpty()) {
                    Text(
                        "${incomingSharedUris.size} shared file(s) will be uploaded after login",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The spinner and the error sit below both layouts, so they show for biometric unlock
            // and for password login alike.
            if (state.isLoading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Builds a new prompt for each tap, and its callbacks run on the main thread through the main
 * executor.
 */
private fun showBiometricPrompt(activity: FragmentActivity, viewModel: LoginViewModel) {
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                viewModel.unlockWithBiometric()
            }

            // Also covers cancelling, since the negative button is reported as an error. A
            // non-matching finger calls onAuthenticationFailed, which is not overridden here, and
            // the prompt stays open.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                viewModel.biometricFailed(errString.toString())
            }
        },
    )
    // A negative button text is required when device credentials are not among the allowed
    // authenticators; without it build throws.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock JalneNor Sync")
        .setNegativeButtonText("Cancel")
        .setAllowedAuthenticators(BIOMETRIC_WEAK)
        .build()
    // Returns at once; the result arrives later through the callback above.
    prompt.authenticate(info)
}
