package com.jalnenor.sync

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.jalnenor.sync.ui.MainActivity
import java.io.File
import mediaserver.MediaServerStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run: the server stand-in and the real app, logged in through the login screen, with a
 * screenshot of each screen reached. Left out of `mvn test`; run with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRun {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val server = MediaServerStub().start()
        val out = File("target/run")
        app.waitForText("Server URL")
        println("login: " + app.screenshot(File(out, "login.png")).absolutePath)
        app.logIn(server)
        app.waitForDescription("picture_1.png")
        println("home: " + app.screenshot(File(out, "home.png")).absolutePath)
        server.stop()
    }
}
