/*
 * Runs the app end to end on the local machine and saves screenshots. MainActivity is launched
 * against a BackendStub, the overlay service is built from the intent MainActivity sends, and each
 * window is drawn into a PNG. Native graphics mode and a fixed phone-sized configuration give real
 * pixels at a stable size.
 */
package com.dradatia.realtimeprobability

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dradatia.realtimeprobability.data.ApiClient
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import stubs.BackendStub

/**
 * The app's start on this machine (README, "Start"): the backend stand-in on 127.0.0.1,
 * MainActivity under Robolectric, the overlay started as the system would, and a PNG of each
 * under target/. Surefire runs it only when it is named: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    // Set before the rule launches MainActivity, so its first requests reach the stand-in.
    private val stub = BackendStub().also { ApiClient.baseUrl = it.start() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = stub.shutdown()

    @Test
    fun start() {
        ShadowSettings.setCanDrawOverlays(true)
        val live = app.activity.getString(R.string.live_now)
        // Waits up to 20 s for the live label, which appears once the first match list has loaded.
        app.waitUntil(20_000) { app.onAllNodesWithText(live).fetchSemanticsNodes().isNotEmpty() }
        shoot(app.activity.window.decorView, "start-app")

        // Enable starts the overlay. Robolectric only records the service intent, so the test
        // builds the service from that same intent.
        app.onNodeWithText(app.activity.getString(R.string.enable)).performClick()
        val intent = shadowOf(app.activity.application).nextStartedService
        Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        // Any percent sign means the overlay has drawn its probabilities.
        app.waitUntil(20_000) { app.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The overlay lives outside the activity, so it is found in the window manager's list as
        // the newest ComposeView.
        shoot(WindowManagerGlobal.getInstance().windowViews.last { it is ComposeView }, "start-overlay")
        println("Saved target/start-app.png and target/start-overlay.png")
    }

    private fun shoot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The light grey fill shows through transparent areas, such as the card's rounded corners.
        Canvas(bitmap).apply { drawColor(Color.LTGRAY) }.also { view.draw(it) }
        // File.outputStream does not create directories, so target/ must already exist.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
