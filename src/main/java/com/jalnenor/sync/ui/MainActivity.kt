/*
 * Hosts the whole app UI in one activity: the activity captures images or videos shared from other
 * apps and applies the theme mode stored in DataStore, and a Compose NavHost routes between login,
 * home, folders, viewer, upload, settings and diagnostic screens. Shared URIs live in activity
 * state and pass down to AppNavigation, which sends them to the upload screen once the user is
 * logged in; the upload screen clears them through a callback. Every navigation call goes through
 * private helpers that catch exceptions, and back navigation falls back to a cleared home stack
 * when nothing can be popped.
 */
package com.jalnenor.sync.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.IntentCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalnenor.sync.JalneNorApp
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.data.preferences.AppPreferences
import com.jalnenor.sync.ui.detail.DetailSheet
import com.jalnenor.sync.ui.folders.FoldersScreen
import com.jalnenor.sync.ui.home.HomeScreen
import com.jalnenor.sync.ui.home.HomeViewModel
import com.jalnenor.sync.ui.login.LoginScreen
import com.jalnenor.sync.ui.rabadump.RabadumpDiagnosticScreen
import com.jalnenor.sync.ui.settings.SettingsScreen
import com.jalnenor.sync.ui.theme.AppThemeMode
import com.jalnenor.sync.ui.theme.JalneNorTheme
import com.jalnenor.sync.ui.upload.UploadScreen
import com.jalnenor.sync.ui.viewer.ViewerScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.map

// A FragmentActivity, because BiometricPrompt on the login screen needs one.
@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Filled by Hilt before super.onCreate returns, so onCreate reads it only after that call.
     */
    @Inject lateinit var dataStore: DataStore<Preferences>

    // Images or videos shared to the app from another app, waiting for upload.
    private var sharedUris by mutableStateOf<List<Uri>>(emptyList())

    /**
     * Builds a theme flow from DataStore and hands the pending shared URIs, plus a way to clear
     * them, to the composable tree.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a cold start from a share intent; later shares arrive through onNewIntent
        // instead.
        sharedUris = sharedUrisOf(intent)
        // The flow is cold; collectAsState below subscribes to it, so the theme updates whenever
        // the stored preference changes.
        val themeModes = dataStore.data.map { AppThemeMode.fromValue(it[AppPreferences.KEY_THEME_MODE]) }
        setContent {
            // Until DataStore emits its first value, the UI renders with the SYSTEM theme.
            val themeMode by themeModes.collectAsState(initial = AppThemeMode.SYSTEM)
            JalneNorTheme(themeMode) {
                AppNavigation(
                    incomingSharedUris = sharedUris,
                    onIncomingSharedUrisConsumed = { sharedUris = emptyList() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent with no shared media is ignored, so it cannot wipe a queue that is still
        // waiting for upload.
        sharedUrisOf(intent).takeIf { it.isNotEmpty() }?.let { sharedUris = it }
    }

    /**
     * ACTION_SEND yields zero or one URI, ACTION_SEND_MULTIPLE the whole list or none, and a null
     * intent or any other action yields an empty list.
     */
    private fun sharedUrisOf(intent: Intent?): List<Uri> = when (intent?.action) {
        Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> emptyList()
    }
}

/**
 * Shows saved crash text in a small monospace font; the column is capped at 400 dp and scrolls, so
 * a long stack trace cannot push the OK button off screen.
 */
@Composable
fun CrashDialog(crashText: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Crash") },
        text = {
            Column(modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                Text(
                    text = crashText,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 13.sp,
                )
            }
        }
    )
}

/**
 * Holds login state, the detail item and crash text as local Compose state, so all of them reset
 * whenever this composable leaves the composition. The detail sheet and crash dialog are drawn
 * alongside the NavHost, not as routes.
 */
@Composable
fun AppNavigation(
    incomingSharedUris: List<Uri> = emptyList(),
    onIncomingSharedUrisConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // Set only by the login callback and cleared by every logout path; the share effect below
    // depends on it.
    var isLoggedIn by remember { mutableStateOf(false) }
    var detailItem by remember { mutableStateOf<GifItem?>(null) }
    var crashText by remember { mutableStateOf<String?>(null) }

    // Crash recovery: pokaż zapisany tekst poprzedniego crasha i usuń go
    LaunchedEffect(Unit) {
        // Runs once, at first composition, and clears the stored crash after copying it into
        // state, so each crash is shown only once.
        val prefs = context.getSharedPreferences(JalneNorApp.CRASH_PREFS, Context.MODE_PRIVATE)
        val lastCrash = prefs.getString(JalneNorApp.CRASH_KEY, null)
        if (lastCrash != null) {
            crashText = lastCrash
            prefs.edit().remove(JalneNorApp.CRASH_KEY).apply()
        }
    }

    // Udostępniono grafiki/GIF-y z innej aplikacji: prowadź wgrywanie do ekranu upload
    LaunchedEffect(incomingSharedUris, isLoggedIn) {
        // Runs again when either key changes. A share that arrives before login waits here and
        // navigates right after login succeeds; launchSingleTop avoids stacking a second upload
        // screen.
        if (incomingSharedUris.isNotEmpty() && isLoggedIn) {
            navController.navigate("upload") { launchSingleTop = true }
        }
    }

    crashText?.let { crash ->
        CrashDialog(
            crashText = crash,
            onDismiss = { crashText = null },
        )
    }

    // Every close, tag, edit or delete action here only dismisses the sheet; onUpload and
    // onFolderTagClick do nothing.
    detailItem?.let { item ->
        DetailSheet(
            item = item,
            onClose = { detailItem = null },
            onTagClick = { detailItem = null },
            onEdit = { detailItem = null },
            onDelete = { detailItem = null },
            onUpload = {},
            onFolderTagClick = {},
        )
    }

    NavHost(navController = navController, startDestination = "login") {
        composable("login") {
            LoginScreen(
                incomingSharedUris = incomingSharedUris,
                onLoginSuccess = {
                    isLoggedIn = true
                    navController.navigate("home") {
                        // Removes login from the back stack, so back from home does not return to
                        // the login screen.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }
        composable("home") {
            HomeRoute(
                navController = navController,
                onLogout = {
                    isLoggedIn = false
                },
            )
        }
        // A separate destination from plain home, so it gets its own back-stack entry, and
        // hiltViewModel() gives that entry its own HomeViewModel.
        composable("home/tag/{tag}", arguments = listOf(navArgument("tag") { type = NavType.StringType })) { entry ->
            HomeRoute(
                navController = navController,
                initialTag = entry.arguments?.getString("tag"),
                onLogout = {
                    isLoggedIn = false
                },
            )
        }
        composable("settings") {
            // With launchSingleTop, pushing settings while settings is already on top does not add
            // a second copy.
            SettingsScreen(
                onBack = { backOrHome(navController) },
                onPushSettings = { navigateSafely(navController, "settings") },
                onLogout = {
                    isLoggedIn = false
                    navigateSafely(navController, "login", popToRoot = true)
                },
            )
        }
        // gifId and index are required integer path segments, while tag is an optional query that
        // defaults to null; the helpers below build the string.
        composable(
            route = "viewer/{gifId}/{index}?tag={tag}",
            arguments = listOf(
                navArgument("gifId") { type = NavType.IntType },
                navArgument("index") { type = NavType.IntType },
                navArgument("tag") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) {
            ViewerScreen(
                onBack = { backOrHome(navController) },
                onOpenDetails = { detailItem = it },
                onTagClick = { tag -> navigateToHomeTag(navController, tag) },
            )
        }
        composable("folders") {
            FoldersScreen(
                onBack = { backOrHome(navController) },
                onOpenViewer = { gifId, index, tag -> navigateToViewer(navController, gifId, index, tag) },
                onUpload = { navigateSafely(navController, "upload") },
                onTagClick = { tag -> navigateToHomeTag(navController, tag) },
            )
        }
        composable("upload") {
            // The same list that triggers the share redirect is the upload queue; onUploadConsumed
            // clears it in the activity.
            UploadScreen(
                uploadQueue = incomingSharedUris,
                onUploadConsumed = onIncomingSharedUrisConsumed,
                onBack = { backOrHome(navController) },
                onOpenMedia = { gifId -> navigateToViewerAfterUpload(navController, gifId) },
            )
        }
        // Ekran diagnostyczny RabaDump
        composable("rabadump") {
            RabadumpDiagnosticScreen(
                onBack = { backOrHome(navController) },
            )
        }
    }
}

/**
 * Wraps HomeScreen with its navigation callbacks and applies a tag filter taken from the route.
 */
@Composable
private fun HomeRoute(
    navController: NavHostController,
    initialTag: String? = null,
    onLogout: () -> Unit,
) {
    val viewModel: HomeViewModel = hiltViewModel()
    // Keyed on the tag, so a null or blank tag, or one already active in the view model, leaves
    // the filter unchanged.
    LaunchedEffect(initialTag) {
        // Ustaw filtr tylko, gdy tag z trasy różni się od aktywnego
        if (!initialTag.isNullOrBlank() && initialTag != viewModel.state.value.activeTag) {
            viewModel.setTagFilter(initialTag)
        }
    }
    // Arguments are positional, so their order must match HomeScreen's parameters: settings,
    // folders, upload, viewer, diagnostics, then logout.
    HomeScreen(
        viewModel,
        { navigateSafely(navController, "settings") },
        { navigateSafely(navController, "folders") },
        { navigateSafely(navController, "upload") },
        { gifId, index, tag -> navigateToViewer(navController, gifId, index, tag) },
        { navigateSafely(navController, "rabadump") },
        {
            // Clears the login flag before navigating, so a pending share cannot redirect to
            // upload after logout.
            onLogout()
            navigateSafely(navController, "login", popToRoot = true)
        },
    )
}

/**
 * Navigates with launchSingleTop and logs any exception instead of crashing, so an unknown route
 * or a bad state is a no-op.
 */
private fun navigateSafely(
    navController: NavHostController,
    route: String,
    popToRoot: Boolean = false,
) {
    try {
        navController.navigate(route) {
            launchSingleTop = true
            // With popToRoot, popUpTo receives destination id 0 together with
            // NavigateSafelyPopUpTo.
            if (popToRoot) popUpTo(0, NavigateSafelyPopUpTo)
        }
    } catch (throwable: Throwable) {
        Log.e("Nav", "Navigation to " + route + " failed", throwable)
    }
}

private fun navigateToHomeTag(navController: NavHostController, tag: String) {
    try {
        // Encoding keeps a tag containing "/" or spaces inside one path segment; "a/b" becomes
        // "home/tag/a%2Fb".
        navController.navigate("home/tag/" + Uri.encode(tag), NavigateToHomeTag)
    } catch (throwable: Throwable) {
        Log.e("Nav", "Navigation to tag " + tag + " failed", throwable)
    }
}

private fun navigateToViewer(navController: NavHostController, gifId: Int, index: Int, tag: String?) {
    // A null or blank tag adds no query; gifId 42, index 3, tag "cat dog" gives
    // "viewer/42/3?tag=cat%20dog".
    val query = tag?.takeIf { it.isNotBlank() }?.let { "?tag=" + Uri.encode(it) }.orEmpty()
    navigateSafely(navController, "viewer/" + gifId + "/" + index + query)
}

private fun navigateToViewerAfterUpload(navController: NavHostController, gifId: Int) {
    try {
        // Always opens at index 0. If navigation throws, the fallback clears the stack back to
        // home.
        navController.navigate("viewer/" + gifId + "/0", NavigateToViewerAfterUpload)
    } catch (throwable: Throwable) {
        Log.e("Nav", "Navigation to uploaded media " + gifId + " failed", throwable)
        navigateSafely(navController, "home", popToRoot = true)
    }
}

private fun backOrHome(navController: NavHostController) {
    // Falls back only when popBackStack reports false or throws.
    if (!popBackStackSafely(navController)) {
        navigateSafely(navController, "home", popToRoot = true)
    }
}

private fun popBackStackSafely(navController: NavHostController): Boolean {
    return try {
        // An exception counts as nothing popped, so the caller takes the home fallback.
        navController.popBackStack()
    } catch (throwable: Throwable) {
        Log.e("Nav", "Back navigation failed", throwable)
        false
    }
}
