/*
 * Renders the viewer destination for one navigation entry and wires it to state owned by the
 * caller. It marks the session as logged in, then sends back, detail and tag actions through the
 * shared navController and detailItem holder.
 */
package com.jalnenor.sync.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalnenor.sync.data.api.GifItem
import com.jalnenor.sync.ui.viewer.ViewerScreen
import com.jalnenor.sync.ui.viewer.ViewerViewModel

internal class AppNavigationEntryContent(
    private val isLoggedIn: MutableState<Boolean>,
    private val navController: NavHostController,
    private val detailItem: MutableState<GifItem>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on Unit, so the flag is set once when the entry enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            isLoggedIn.value = true
        }
        val viewModel: ViewerViewModel = hiltViewModel()
        // Opening details only writes the shared detailItem; this composable does not navigate for
        // it.
        ViewerScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onOpenDetails = { detailItem.value = it },
            onTagClick = { navController.navigate(it) }
        )
    }
}
