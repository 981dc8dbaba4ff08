package com.dradatia.realtimeprobability

import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradatia.realtimeprobability.data.ApiClient
import com.dradatia.realtimeprobability.data.SecureSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import stubs.BackendStub

/** Tall screen, so every part of a tab is on screen without scrolling. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainActivityTest {
    private val stub = BackendStub()

    /** The stand-in backend runs before the activity starts its first requests. */
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() { ApiClient.baseUrl = stub.start() }
        override fun after() = stub.shutdown()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun node(text: String) = rule.onNodeWithText(text)

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn() {
        ViewModelProvider(rule.activity)[MainViewModel::class.java].submitPassword("ann@example.com", "secret1", "secret1")
        node(s(R.string.tab_account)).performClick()
        waitFor("ann@example.com")
    }

    @Test
    fun startShowsTabsAndLiveMatches() {
        waitFor("North City vs River Town")
        listOf(R.string.app_name, R.string.app_subtitle, R.string.tab_account, R.string.live_now)
            .forEach { node(s(it)).assertIsDisplayed() }
    }

    @Test
    fun selectingAProjectShowsAndStoresIt() {
        waitFor("North City")
        node("LoL").performClick()
        node("Blue Wolves vs Red Hawks").assertIsDisplayed()
        node("North City vs River Town").assertDoesNotExist()
        assertEquals("lol", app.getSharedPreferences("app_state", 0).getString("selected_project", null))
    }

    @Test
    fun overlayAsksForPermissionThenRunsForTheSelectedMatch() {
        waitFor("Harbor United")
        node("Harbor United vs Hill Rovers").performClick().assertIsSelected()
        node(s(R.string.enable)).performClick()
        node(s(R.string.permission_required)).assertIsDisplayed()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        node(s(R.string.enable)).performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("football" to "soccer-harbor-united-hill-rovers", OverlayService.selectedProjectId to OverlayService.selectedMatchSlug)
        node(s(R.string.close_overlay)).performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun registeringConfirmsThePasswordAndShowsTheProfile() {
        node(s(R.string.tab_account)).performClick()
        node(s(R.string.email)).performTextInput("Ann@Example.com")
        node(s(R.string.create_and_login)).assertIsNotEnabled()
        node(s(R.string.password)).performTextInput("secret1")
        node(s(R.string.create_and_login)).performClick()
        waitFor(s(R.string.confirm_password_title))
        node(s(R.string.confirm_password)).performTextInput("secret1")
        node(s(R.string.continue_label)).performClick()
        waitFor(s(R.string.registration_reward))
        // The stand-in's first account is its founder.
        listOf("ann@example.com", s(R.string.points, 100), s(R.string.founder_title)).forEach { node(it).assertIsDisplayed() }
    }

    @Test
    fun profileEditChangesNicknameAndAvatar() {
        signIn()
        node(s(R.string.edit)).performClick()
        node(s(R.string.nickname)).performTextReplacement("Zed")
        node("avatar-3").performClick()
        node(s(R.string.save_profile)).performClick()
        waitFor("Zed")
        assertEquals("avatar-3", ViewModelProvider(rule.activity)[MainViewModel::class.java].authState.value.user!!.avatarKey)
    }

    @Test
    fun redeemAddsTheCodesPoints() {
        stub.addRedeemCode("GIFT25", 25)
        signIn()
        node(s(R.string.redeem)).performClick()
        node(s(R.string.redeem_code)).performTextInput("GIFT25")
        rule.onNode(hasText(s(R.string.redeem)) and hasAnyAncestor(isDialog())).performClick()
        waitFor(s(R.string.points, 125))
    }

    @Test
    fun logoutSignsOutAndAWrongPasswordShowsTheServersError() {
        signIn()
        node(s(R.string.logout)).performClick()
        assertNull(SecureSessionStore(app).readToken())
        node(s(R.string.email)).performTextInput("ann@example.com")
        node(s(R.string.password)).performTextInput("wrong")
        node(s(R.string.create_and_login)).performClick()
        waitFor("Wrong email or password.")
        node(s(R.string.close)).performClick()
        node("Wrong email or password.").assertDoesNotExist()
    }

    @Test
    fun updateCheckShowsTheNewerVersionOrTheFailure() {
        node(s(R.string.tab_account)).performClick()
        node(s(R.string.check_update)).performClick()
        waitFor(s(R.string.update_available, "0.4.0"))
        node(s(R.string.download_update)).performClick()
        assertEquals("https://odds.example/download/app.apk", shadowOf(app).nextStartedActivity.dataString)
        ApiClient.baseUrl = "http://127.0.0.1:1"
        node(s(R.string.check_update)).performClick()
        waitFor(s(R.string.update_check_failed))
    }

    @Test
    fun failedLoadShowsNetworkErrorAndRetryRecovers() {
        waitFor("North City")
        val url = ApiClient.baseUrl
        ApiClient.baseUrl = "http://127.0.0.1:1"
        node(s(R.string.refresh)).performClick()
        waitFor(s(R.string.network_error))
        ApiClient.baseUrl = url
        node(s(R.string.retry)).performClick()
        waitFor("North City")
    }

    @Test
    fun storedProjectIsKeptOnlyWhileTheServerOffersIt() {
        val prefs = app.getSharedPreferences("app_state", 0)
        fun selectedAfterStart(stored: String): String {
            prefs.edit().putString("selected_project", stored).commit()
            val viewModel = MainViewModel(app).apply { refreshBootstrapAndMatches() }
            rule.waitUntil(10_000) { viewModel.matchState.value.matchesByProject.isNotEmpty() }
            return viewModel.matchState.value.selectedProjectId
        }
        assertEquals("cs2", selectedAfterStart("cs2"))
        assertEquals("football", selectedAfterStart("gone"))
    }

    @Test
    fun sessionSurvivesARestartAndA401EndsIt() {
        signIn()
        val restarted = MainViewModel(app).apply { refreshAccount() }
        rule.waitUntil(10_000) { restarted.authState.value.user != null }
        SecureSessionStore(app).writeToken("revoked")
        val revoked = MainViewModel(app).apply { refreshAccount() }
        rule.waitUntil(10_000) { !revoked.authState.value.isLoading }
        assertNull(revoked.authState.value.user)
        assertNull(SecureSessionStore(app).readToken())
    }
}
