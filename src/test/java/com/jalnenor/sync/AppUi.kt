package com.jalnenor.sync

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.jalnenor.sync.ui.MainActivity
import java.io.File
import mediaserver.MediaServerStub

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until a node that [matcher] describes is in the tree. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Whether a node with [description] is shown: lazy grids keep items they no longer show for reuse. */
fun ComposeTestRule.shows(description: String) = onAllNodes(hasContentDescription(description), useUnmergedTree = true)
    .fetchSemanticsNodes().any { it.layoutInfo.isPlaced && !it.layoutInfo.isDeactivated }

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text, substring = true))

fun ComposeTestRule.waitForDescription(text: String) = waitFor(hasContentDescription(text))

/** Types the server's URL and the demo user on the login screen, as a user does, and logs in. */
fun ComposeTestRule.logIn(server: MediaServerStub, password: String = MediaServerStub.PASSWORD) {
    clearFileProviderRoots()
    waitForText("Server URL")
    onNodeWithText("Server URL").performTextReplacement(server.url)
    onNodeWithText("Username").performTextReplacement(MediaServerStub.USERNAME)
    onNodeWithText("Password").performTextReplacement(password)
    onNodeWithText("Log in").performClick()
}

/** Draws the activity's window into a PNG (Compose's captureToImage times out under Robolectric). */
fun AppRule.screenshot(file: File): File {
    waitForIdle()
    val root = activity.window.decorView.rootView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
