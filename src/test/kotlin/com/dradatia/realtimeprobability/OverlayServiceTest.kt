/*
 * Runs OverlayService under Robolectric against a new BackendStub for each test, with the overlay
 * permission granted. It checks both the overlay's Compose content, through an empty compose rule
 * that needs no activity, and the state flows of the service's repositories. start() sets the
 * service's static match selection before building it, and each controller is kept so tearDown can
 * destroy it. waitFor idles the main looper between short sleeps, because network results arrive
 * from other threads. Sign-up goes through AuthRepository directly, so a session token exists
 * before the service starts.
 */
package com.dradatia.realtimeprobability

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dradatia.realtimeprobability.data.ApiClient
import com.dradatia.realtimeprobability.data.AuthRepository
import com.dradatia.realtimeprobability.data.OverlayStateStore
import com.dradatia.realtimeprobability.data.SecureSessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import stubs.BackendStub

/**
 * Match slugs served by BackendStub: the live football match, an upcoming football match, and a
 * cs2 match whose chat room is VIP only.
 */
private const val LIVE = "soccer-north-city-river-town"
private const val UPCOMING = "soccer-harbor-united-hill-rovers"
private const val VIP_ROOM = "cs2-night-owls-sun-tigers"

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = BackendStub()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every started service is recorded, including one a test restarts, so none is left running
     * after the test.
     */
    private val services = mutableListOf<ServiceController<OverlayService>>()

    @Before
    fun setUp() {
        ApiClient.baseUrl = stub.start()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        stub.shutdown()
    }

    /** Starts the service as the system does after MainActivity's startForegroundService. */
    private fun start(projectId: String, slug: String): OverlayService {
        OverlayService.selectedProjectId = projectId
        OverlayService.selectedMatchSlug = slug
        val controller = Robolectric.buildService(OverlayService::class.java, Intent(context, OverlayService::class.java))
        services += controller
        // startCommand(0, 1) passes no flags and start id 1. get() returns the running service
        // instance.
        return controller.create().startCommand(0, 1).get()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 100 rounds 100 ms apart, about 10 s in all, before the test fails.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("condition not met")
    }

    /**
     * Counting matches instead of asserting lets this be polled without throwing while the text is
     * absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun signUp(email: String) {
        // Creates and signs in a new account through the repository, without MainActivity.
        AuthRepository(context).submitPassword(email, "secret1", "secret1")
        waitFor { SecureSessionStore(context).readToken() != null }
    }

    @Test
    fun overlayShowsTheLiveMatchProbabilities() {
        start("football", LIVE)
        // The percentage appears only once the first snapshot has been drawn.
        compose.waitUntil(10_000) { shown("52%") }
        // The last item checks that the live label and the score are joined by a middle dot.
        listOf("North City", "28%", "20%", "LIVE · 1-0").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun pickedMatchSwitchesFeedAndChatRoom() {
        val service = start("football", LIVE)
        compose.waitUntil(10_000) { shown("North City – River Town") }
        // The first tap opens the match picker and the second chooses the other match.
        compose.onNodeWithText("North City – River Town").performClick()
        compose.onNodeWithText("Harbor United – Hill Rovers").performClick()
        waitFor { service.repository.snapshots.value.fixture?.homeTeam == "Harbor United" }
        // The chat room and the static selection follow the picked match, not just the probability
        // feed.
        assertEquals(UPCOMING, service.chatRepository.state.value.roomSlug)
        assertEquals(UPCOMING, OverlayService.selectedMatchSlug)
    }

    @Test
    fun liveOrSoonMatchesTakeSocketUpdatesOthersPoll() {
        val service = start("football", LIVE)
        val snapshot = service.repository.snapshots
        waitFor { snapshot.value.isReady }
        // Polling waits at least 30 s, so only the socket can bring this change in time.
        stub.setProbabilities(LIVE, 0.7, 0.2, 0.1)
        waitFor { snapshot.value.probabilities?.home == 0.7 }
        // A value pushed over the socket is also appended to the history.
        assertEquals(0.7, snapshot.value.history.last().home, 0.0)
        // The cs2 match starts within 20 minutes: socket. The football one 90 minutes away: poll.
        service.repository.select("cs2", VIP_ROOM)
        waitFor { snapshot.value.isReady && snapshot.value.selectedMatchSlug == VIP_ROOM }
        stub.setProbabilities(VIP_ROOM, 0.3, 0.0, 0.7)
        waitFor { snapshot.value.probabilities?.home == 0.3 }
        service.repository.select("football", UPCOMING)
        waitFor { snapshot.value.isReady && snapshot.value.selectedMatchSlug == UPCOMING }
        stub.setProbabilities(UPCOMING, 0.9, 0.05, 0.05)
        // Two seconds is well below the 30 s poll wait, so the value must still be the one loaded
        // on selection.
        Thread.sleep(2_000)
        assertEquals(0.41, snapshot.value.probabilities!!.home, 0.0)
    }

    @Test
    fun signedInUserSendsPaidMessage() {
        signUp("fan@example.com")
        val service = start("football", LIVE)
        val chat = service.chatRepository.state
        waitFor { chat.value.canSend }
        // Sending with 10 points must give the message priority 1 and take the balance down to 90.
        service.submitChatMessage("Come on!", 10)
        waitFor { chat.value.messages.any { it.text == "Come on!" && it.priority == 1 } }
        assertEquals(90, chat.value.userPoints)
    }

    @Test
    fun chatRetryReloadsTheFailedRoom() {
        val service = start("football", LIVE)
        val chat = service.chatRepository.state
        waitFor { chat.value.config != null }
        val url = ApiClient.baseUrl
        // Nothing listens on port 1, so loading the new room fails.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        service.selectChatRoom(UPCOMING)
        waitFor { chat.value.errorMessage != null }
        ApiClient.baseUrl = url
        // The retry button on the chat error row calls onRefreshChat, and the 2 s limit below
        // shows the tap reloaded the room.
        compose.onNodeWithText(context.getString(R.string.retry)).performClick()
        // On its own the failed room polls again only after 5 s.
        compose.waitUntil(2_000) { chat.value.config != null }
    }

    @Test
    fun vipRoomRefusesOtherUsers() {
        signUp("guest@example.com")
        val service = start("cs2", VIP_ROOM)
        waitFor { service.chatRepository.state.value.config != null }
        // The room config loads, but this account may not send, so ChatPanel shows the VIP hint.
        assertFalse(service.chatRepository.state.value.canSend)
        compose.onNodeWithText(context.getString(R.string.chat_vip_required)).assertExists()
    }

    @Test
    fun scaleIsClampedSavedAndReadBack() {
        val service = start("football", LIVE)
        // 2 is above the allowed range, so the service clamps it to 1.5.
        service.updateOverlayScale(2f)
        assertEquals(1.5f, service.scaleState.value)
        val store = OverlayStateStore(context)
        // The value is saved asynchronously, so the store is polled until it holds the clamped
        // value.
        waitFor { runBlocking { store.read() }.scale == 1.5f }
        // The first service is destroyed before a new one starts, and the new one must read 1.5
        // back.
        services.removeAt(0).destroy()
        assertEquals(1.5f, start("football", LIVE).scaleState.value)
    }
}
