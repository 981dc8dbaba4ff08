/*
 * Drives MainActivity through Compose test nodes against a BackendStub whose address goes into
 * ApiClient.baseUrl before the activity launches. Helpers look nodes up by text or string
 * resource, scroll before tapping, and idle the paused main looper while polling so network
 * results reach the view models. Some tests call MainViewModel directly, or build fresh instances
 * on the same Application, to check what survives a restart. Robolectric shadows grant the overlay
 * permission and record started activities and services.
 */
package com.dradatia.realtimeprobability

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradatia.realtimeprobability.data.ApiClient
import com.dradatia.realtimeprobability.data.SecureSessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import stubs.BackendStub

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * JUnit makes a new test object for each test method, so every test gets its own BackendStub.
     */
    private val stub = BackendStub()

    /**
     * The stand-in backend starts before the activity. The view model factory keeps the first
     * test's Application in a static: dropping it gives each test its own preferences.
     */
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            ApiClient.baseUrl = stub.start()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
        // As the outer rule (order 0), this teardown runs after the activity rule has finished, so
        // the server outlives the activity.
        override fun after() = stub.shutdown()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    /**
     * ViewModelProvider on the activity returns the same MainViewModel the screen uses, so calls
     * made on it show up in the UI.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun node(text: String) = rule.onNodeWithText(text)
    private fun node(id: Int) = node(s(id))

    /** Content below the screen's fold is scrolled to before the tap. */
    private fun tap(text: String) = node(text).performScrollTo().performClick()
    private fun tap(id: Int) = tap(s(id))

    /** Idling the paused main looper lets the network's results reach the view models. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Substring matching lets a team name match inside a longer row title.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Signs in through the view model instead of the form. It then opens the account tab and waits
     * for the account's email, which shows the profile has loaded.
     */
    private fun signIn() {
        viewModel.submitPassword("ann@example.com", "secret1", "secret1")
        node(R.string.tab_account).performClick()
        waitFor("ann@example.com")
    }

    @Test
    fun startShowsTabsAndLiveMatches() {
        // Waiting for the live match row first means bootstrap and match loading are done before
        // the fixed labels are checked.
        waitFor("North City vs River Town")
        listOf(R.string.app_name, R.string.app_subtitle, R.string.tab_account, R.string.live_now).forEach { node(it).assertIsDisplayed() }
    }

    @Test
    fun selectingAProjectShowsAndStoresIt() {
        waitFor("North City")
        // Choosing a project replaces the match list and is stored under selected_project in the
        // app_state preferences.
        tap("LoL")
        node("Blue Wolves vs Red Hawks").assertIsDisplayed()
        node("North City vs River Town").assertDoesNotExist()
        assertEquals("lol", app.getSharedPreferences("app_state", 0).getString("selected_project", ""))
    }

    @Test
    fun overlayAsksForPermissionThenRunsForTheSelectedMatch() {
        waitFor("Harbor United")
        // Without the permission the system setting opens; with it the service starts.
        tap("Harbor United vs Hill Rovers").assertIsSelected()
        tap(R.string.enable)
        node(R.string.permission_required).assertIsDisplayed()
        // Robolectric records the started activity instead of opening it, so its intent action can
        // be read back.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        tap(R.string.enable)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The service takes its project and match from static fields on OverlayService, and the
        // activity sets them before starting it.
        assertEquals("football" to "soccer-harbor-united-hill-rovers", OverlayService.selectedProjectId to OverlayService.selectedMatchSlug)
        tap(R.string.close_overlay)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun registeringConfirmsThePasswordAndShowsTheProfile() {
        node(R.string.tab_account).performClick()
        node(R.string.email).performTextInput("Ann@Example.com")
        // The create button stays disabled while the password is empty.
        node(R.string.create_and_login).assertIsNotEnabled()
        node(R.string.password).performTextInput("secret1")
        tap(R.string.create_and_login)
        waitFor(s(R.string.confirm_password_title))
        node(R.string.confirm_password).performTextInput("secret1")
        node(R.string.continue_label).performClick()
        waitFor(s(R.string.registration_reward))
        // The stand-in's first account is its founder.
        listOf("ann@example.com", s(R.string.points, 100), s(R.string.founder_title)).forEach { node(it).assertIsDisplayed() }
    }

    @Test
    fun profileEditChangesNicknameAndAvatar() {
        signIn()
        tap(R.string.edit)
        node(R.string.nickname).performTextReplacement("Zed")
        node("avatar-3").performClick()
        node(R.string.save_profile).performClick()
        waitFor("Zed")
        assertEquals("avatar-3", viewModel.authState.value.user!!.avatarKey)
    }

    @Test
    fun redeemAddsTheCodesPoints() {
        // The code is registered on the server before sign-in. Its 25 points plus the 100 the new
        // account holds give the 125 awaited below.
        stub.addRedeemCode("GIFT25", 25)
        signIn()
        tap(R.string.redeem)
        node(R.string.redeem_code).performTextInput("GIFT25")
        // Two nodes read Redeem, the account button and the dialog's confirm button, so the tap is
        // narrowed to the one inside the dialog.
        rule.onNode(hasText(s(R.string.redeem)) and hasAnyAncestor(isDialog())).performClick()
        waitFor(s(R.string.points, 125))
    }

    @Test
    fun logoutSignsOutAndAWrongPasswordShowsTheServersError() {
        signIn()
        tap(R.string.logout)
        // Logout must also clear the token from SecureSessionStore, not only the signed-in UI.
        assertNull(SecureSessionStore(app).readToken())
        node(R.string.email).performTextInput("ann@example.com")
        node(R.string.password).performTextInput("wrong")
        tap(R.string.create_and_login)
        // The server's message is shown as it was sent, not mapped to a string resource.
        waitFor("Wrong email or password.")
        tap(R.string.close)
        node("Wrong email or password.").assertDoesNotExist()
    }

    @Test
    fun updateCheckOffersTheNewerVersion() {
        node(R.string.tab_account).performClick()
        tap(R.string.check_update)
        waitFor(s(R.string.update_available, "0.4.0"))
        tap(R.string.download_update)
        assertEquals("https://odds.example/download/app.apk", shadowOf(app).nextStartedActivity.dataString)
        // The installed build is 0.3.2-alpha01, so the 0.3.2 release is newer as well.
        val release = File.createTempFile("backend", ".json").apply { deleteOnExit() }
        // The path is relative to the working directory of the test run.
        release.writeText(File("stubs/backend.json").readText().replace("0.4.0", "0.3.2"))
        val releaseStub = BackendStub(release)
        // Pointing ApiClient at a second server mid-test makes the next check see the edited
        // release.
        ApiClient.baseUrl = releaseStub.start()
        tap(R.string.check_update)
        waitFor(s(R.string.update_available, "0.3.2"))
        releaseStub.shutdown()
    }

    @Test
    fun unreachableServerShowsErrorsAndRetryRecovers() {
        waitFor("North City")
        val url = ApiClient.baseUrl
        // Nothing is expected to listen on port 1 of localhost, so every request fails as a
        // network error.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        tap(R.string.refresh)
        waitFor(s(R.string.network_error))
        node(R.string.tab_account).performClick()
        tap(R.string.check_update)
        waitFor(s(R.string.update_check_failed))
        // Restoring the URL before the retry shows the same screen can recover without a restart.
        ApiClient.baseUrl = url
        node(R.string.tab_matches).performClick()
        tap(R.string.retry)
        waitFor("North City")
    }

    @Test
    fun storedProjectIsKeptOnlyWhileTheServerOffersIt() {
        fun selectedAfterStart(stored: String): String {
            // commit writes synchronously, so the stored choice is in place before the new view
            // model reads it.
            app.getSharedPreferences("app_state", 0).edit().putString("selected_project", stored).commit()
            // A fresh view model rather than the activity's, so it reads preferences the way a
            // cold start would.
            val state = MainViewModel(app).apply { refreshBootstrapAndMatches() }.matchState
            waitUntil { state.value.matchesByProject.isNotEmpty() }
            return state.value.selectedProjectId
        }
        assertEquals("cs2", selectedAfterStart("cs2"))
        // An id the server no longer offers is dropped in favour of football.
        assertEquals("football", selectedAfterStart("gone"))
    }

    @Test
    fun sessionSurvivesARestartAndA401EndsIt() {
        signIn()
        // A second view model on the same Application reads the stored token, as it would after a
        // restart.
        val restarted = MainViewModel(app).apply { refreshAccount() }.authState
        waitUntil { restarted.value.user != null }
        // The server rejects this token, so refreshAccount must clear both the user and the stored
        // token.
        SecureSessionStore(app).writeToken("revoked")
        val revoked = MainViewModel(app).apply { refreshAccount() }.authState
        waitUntil { !revoked.value.isLoading }
        assertNull(revoked.value.user)
        assertNull(SecureSessionStore(app).readToken())
    }
}
