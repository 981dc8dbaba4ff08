/*
 * Keeps a StateFlow of probability snapshots current for one selected project and match. start,
 * select and retry all go through refresh, which fetches once and then either opens a WebSocket
 * feed or schedules the next fetch. Socket failures and failed fetches go to scheduleReconnect for
 * retries with backoff. Every coroutine and socket callback captures the generation counter when
 * it is created and does nothing once the counter has moved on. Nothing is fetched until start has
 * been called, and close ends all work for good.
 */
package com.dradatia.realtimeprobability.data

import com.dradatia.realtimeprobability.BuildConfig
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class OddsRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _snapshots = MutableStateFlow(loadingSnapshot())
    val snapshots: StateFlow<ProbabilitySnapshot> = _snapshots

    private var socket: WebSocket? = null
    private var nextJob: Job? = null
    /**
     * Bumped by refresh and close; a job or listener whose captured value differs from this is
     * stale and must not write snapshots or schedule work.
     */
    private var generation = 0L
    /**
     * Index into the reconnect backoff table; reset by an explicit refresh, a successful first
     * fetch and an opened socket.
     */
    private var attempt = 0
    /**
     * refresh returns early until this is set, so a selection made before start is only stored,
     * and start then overwrites it with its own arguments.
     */
    private var started = false
    private var selectedProjectId = "football"
    private var selectedMatchSlug: String? = null

    /**
     * Only the first call has any effect; a blank project becomes "football" and a blank slug
     * becomes null.
     */
    fun start(projectId: String = "football", matchSlug: String? = null) {
        if (started) return
        selectedProjectId = projectId.ifBlank { "football" }
        selectedMatchSlug = matchSlug?.takeUnless { it.isBlank() }
        started = true
        refresh(resetAttempt = true)
    }

    fun retry() = refresh(resetAttempt = true)

    /**
     * Clearing the slug lets the server pick the match for the new project.
     */
    fun selectProject(projectId: String) {
        if (projectId.isBlank() || projectId == selectedProjectId) return
        selectedProjectId = projectId
        selectedMatchSlug = null
        refresh(resetAttempt = true)
    }

    fun selectMatch(slug: String) {
        if (slug.isBlank()) return
        // Uses the slug's known project, or else its prefix, and falls back to the current
        // project.
        val project = projectIdForMatch(slug) ?: selectedProjectId
        select(project, slug)
    }

    /**
     * A project found from the slug overrides projectId, so select("football", "lol-x") with no
     * matching candidate goes to "lol". If both values are unchanged, nothing is refetched.
     */
    fun select(projectId: String, slug: String?) {
        val nextSlug = slug?.takeUnless { it.isBlank() }
        val nextProject = nextSlug?.let { projectIdForMatch(it) }
            ?: projectId.ifBlank { "football" }
        if (nextProject == selectedProjectId && nextSlug == selectedMatchSlug) return
        selectedProjectId = nextProject
        selectedMatchSlug = nextSlug
        refresh(resetAttempt = true)
    }

    /**
     * Bumping the generation first makes callbacks already in flight drop their results; because
     * the scope is cancelled, coroutines launched later are cancelled as well.
     */
    fun close() {
        generation += 1
        nextJob?.cancel()
        socket?.cancel()
        scope.cancel()
    }

    /**
     * The timed re-fetch passes showLoading = false so the last data stays visible while it loads.
     */
    private fun refresh(resetAttempt: Boolean, showLoading: Boolean = true) {
        if (!started) return
        generation += 1
        val expectedGeneration = generation
        nextJob?.cancel()
        socket?.cancel()
        socket = null
        if (resetAttempt) attempt = 0
        if (showLoading) _snapshots.value = loadingSnapshot()
        nextJob = scope.launch {
            runCatching { fetchSnapshot() }
                .onSuccess {
                    // A result from a request that has since been superseded is ignored here.
                    if (expectedGeneration != generation) return@onSuccess
                    attempt = 0
                    scheduleFor(it, expectedGeneration)
                }
                .onFailure {
                    if (expectedGeneration != generation) return@onFailure
                    // Replaces the whole snapshot, so the stored history is dropped.
                    _snapshots.value = errorSnapshot(code = "network_error")
                    scheduleReconnect(expectedGeneration)
                }
        }
    }

    /**
     * The selection is captured before the suspending call so the result is tagged with the
     * project that was actually requested. If the response has no snapshot, this throws with the
     * server's error text, and callers catch that in runCatching.
     */
    private suspend fun fetchSnapshot(): ProbabilitySnapshot {
        val requestedProjectId = selectedProjectId
        val requestedMatchSlug = selectedMatchSlug
        val response = OddsApi.snapshot(selectedProjectId, selectedMatchSlug)
        val fetched = response.snapshot ?: error(response.error ?: "invalid_snapshot")
        val previous = _snapshots.value
        // The slug is taken from the request first, then the snapshot, then the response. Empty
        // candidates fall back to the response's list.
        val merged = fetched.copy(
            matchCandidates = fetched.matchCandidates.ifEmpty { response.candidates },
            selectedMatchSlug = requestedMatchSlug ?: fetched.selectedMatchSlug ?: response.selectedMatchSlug,
            selectedProjectId = requestedProjectId
        )
        val withHistory = merged.copy(history = mergeLiveHistory(previous, merged))
        // Writes back the match the server chose when none was requested; for example, a null slug
        // becomes the returned slug, so the socket URL and later merges use it.
        selectedProjectId = withHistory.selectedProjectId ?: selectedProjectId
        selectedMatchSlug = withHistory.selectedMatchSlug ?: selectedMatchSlug
        _snapshots.value = withHistory
        return withHistory
    }

    private fun scheduleFor(snapshot: ProbabilitySnapshot, expectedGeneration: Long) {
        if (shouldUseRealtime(snapshot)) {
            connectSocket(expectedGeneration)
            return
        }
        // For example, a value of 5_000 or 0 waits 30 s, and 3_600_000 waits 600 s.
        val delayMs = snapshot.nextRefreshMs.coerceIn(30_000L, 600_000L)
        nextJob = scope.launch {
            delay(delayMs)
            if (expectedGeneration == generation) refresh(resetAttempt = true, showLoading = false)
        }
    }

    private fun connectSocket(expectedGeneration: Long) {
        if (expectedGeneration != generation) return
        // Keeps a single socket open; refresh and the close paths set this to null before a new
        // connect.
        if (socket != null) return
        val locale = Locale.getDefault().toLanguageTag()
        val request = Request.Builder()
            .url(buildWebSocketUrl())
            .header("Accept-Language", locale)
            .header("X-Client-Platform", "android")
            .build()
        socket = ApiClient.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens after a newer refresh is dropped straight away.
                if (expectedGeneration != generation) {
                    webSocket.cancel()
                    return
                }
                attempt = 0
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (expectedGeneration != generation) return
                val envelope = runCatching {
                    ApiClient.json.decodeFromString<SocketEnvelope>(text)
                }.getOrNull() ?: return
                val incoming = envelope.snapshot ?: return
                val incomingProjectId = incoming.selectedProjectId ?: incoming.fixture?.projectId
                // A message tagged with another project is ignored, while an untagged one is
                // accepted.
                if (!incomingProjectId.isNullOrBlank() && incomingProjectId != selectedProjectId) return
                val previous = _snapshots.value
                // The current selection wins over the slug in the message, and the slug in the
                // message wins over the previous snapshot's.
                val merged = incoming.copy(
                    selectedMatchSlug = selectedMatchSlug ?: incoming.selectedMatchSlug ?: previous.selectedMatchSlug,
                    selectedProjectId = selectedProjectId
                )
                val withHistory = merged.copy(history = mergeLiveHistory(previous, merged))
                _snapshots.value = withHistory
                // Once the match has ended or is outside the pre-live window, the feed switches
                // back to timed fetches.
                if (!shouldUseRealtime(withHistory)) {
                    // Cleared before closing so the next connectSocket is not blocked by this
                    // closing socket, and so its onClosed leaves the schedule below alone.
                    socket = null
                    webSocket.close(1000, "idle")
                    scheduleFor(withHistory, expectedGeneration)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Reconnects only if this socket is still the current one; the idle close path has
                // already set socket to null, so it does not reconnect here.
                if (expectedGeneration != generation || socket !== webSocket) return
                socket = null
                scheduleReconnect(expectedGeneration)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (expectedGeneration != generation) return
                socket = null
                // A 409 handshake response whose body decodes to a snapshot is used as a normal
                // result, and the next step is chosen from it.
                if (response?.code == 409) {
                    val fallback = runCatching {
                        val raw = response.body?.string().orEmpty()
                        ApiClient.json.decodeFromString<SnapshotResponse>(raw).snapshot
                    }.getOrNull()
                    if (fallback != null) {
                        val previous = _snapshots.value
                        val merged = fallback.copy(
                            selectedMatchSlug = selectedMatchSlug ?: fallback.selectedMatchSlug,
                            selectedProjectId = selectedProjectId
                        )
                        val withHistory = merged.copy(history = mergeLiveHistory(previous, merged))
                        _snapshots.value = withHistory
                        scheduleFor(withHistory, expectedGeneration)
                        return
                    }
                }
                // Keeps the last data but marks it as failed.
                _snapshots.value = _snapshots.value.copy(
                    status = "error",
                    errorCode = "network_error"
                )
                scheduleReconnect(expectedGeneration)
            }
        })
    }

    private fun scheduleReconnect(expectedGeneration: Long) {
        if (expectedGeneration != generation) return
        nextJob?.cancel()
        // Attempts 0, 1, 2 and 3 or more wait 2 s, 5 s, 10 s and 30 s, plus 0 to 749 ms of jitter;
        // for example, a third failure waits between 10 000 and 10 749 ms.
        val base = listOf(2_000L, 5_000L, 10_000L, 30_000L)[attempt.coerceAtMost(3)]
        attempt += 1
        val delayMs = base + Random.nextLong(0, 750)
        nextJob = scope.launch {
            delay(delayMs)
            if (expectedGeneration != generation) return@launch
            // A failed fetch schedules itself again, each time one step further along the backoff
            // table.
            runCatching { fetchSnapshot() }
                .onSuccess { scheduleFor(it, expectedGeneration) }
                .onFailure { scheduleReconnect(expectedGeneration) }
        }
    }

    /**
     * Realtime is used only for a ready snapshot that is live, or that starts within the next 20
     * minutes. For example, a start 10 minutes ahead gives 600 000 ms, which is in range; a start
     * 30 minutes ahead, or a start time already passed but not live, gives false.
     */
    private fun shouldUseRealtime(snapshot: ProbabilitySnapshot): Boolean {
        if (!snapshot.isReady) return false
        if (snapshot.sports?.ended == true) return false
        if (snapshot.sports?.live == true) return true
        // The sports start time is tried before the fixture's, and unparseable values are skipped.
        val start = listOf(snapshot.sports?.startTime, snapshot.fixture?.startTime)
            .firstNotNullOfOrNull { value -> value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } }
            ?: return false
        val untilStart = start - System.currentTimeMillis()
        return untilStart in 0..PRELIVE_WINDOW_MS
    }

    private fun buildWebSocketUrl(): String {
        // Only an https base is turned into wss.
        val base = ApiClient.baseUrl.replace("https://", "wss://")
        val matchQuery = selectedMatchSlug
            ?.takeIf { it.isNotBlank() }
            ?.let { "&matchSlug=${it.urlEncode()}" }
            .orEmpty()
        return "$base/v1/ws?token=ODDS_WS_TOKEN_PLACEHOLDER&version=${BuildConfig.VERSION_NAME.urlEncode()}&competition=${selectedProjectId.urlEncode()}$matchQuery"
    }

    /**
     * The candidate's projectId comes first, then its competitionId, then the slug prefix; null
     * means the project is unknown.
     */
    private fun projectIdForMatch(slug: String): String? {
        val candidate = _snapshots.value.matchCandidates.firstOrNull { it.slug == slug }
        val candidateProjectId = candidate?.projectId ?: candidate?.competitionId
        if (!candidateProjectId.isNullOrBlank()) return candidateProjectId
        return when {
            slug.startsWith("lol-") -> "lol"
            slug.startsWith("cs2-") -> "cs2"
            slug.startsWith("fifwc-") || slug.startsWith("soccer-") -> "football"
            else -> null
        }
    }

    private companion object {
        // 20 minutes before start -> connect.
        const val PRELIVE_WINDOW_MS = 20 * 60_000L
    }
}

/**
 * Uses form encoding, so a space becomes "+".
 */
internal fun String.urlEncode(): String {
  return URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
}

/**
 * Changing the project, slug, primary series value or active segment number changes the key, and a
 * changed key makes mergeLiveHistory stop reusing the previous history. Null parts join as empty
 * strings.
 */
private fun historyIdentity(snapshot: ProbabilitySnapshot): String {
  return listOf(
        snapshot.selectedProjectId.orEmpty(),
        snapshot.selectedMatchSlug.orEmpty(),
        snapshot.seriesInfo?.primary.orEmpty(),
        snapshot.seriesInfo?.activeSegment?.number?.toString().orEmpty(),
      )
      .joinToString(":")
}

/**
 * Builds the chart line for an incoming snapshot.
 */
internal fun mergeLiveHistory(
  previous: ProbabilitySnapshot,
  incoming: ProbabilitySnapshot,
): List<HistoryPoint> {
  // The previous history is reused only when both snapshots share the same identity key.
  val sameMarket = historyIdentity(previous) == historyIdentity(incoming)
  val incomingHistory = incoming.history
  val base =
      when {
        // Incoming history with at least two points wins; otherwise the previous history is kept
        // if it is the same market and has at least two points.
        incomingHistory.size >= 2 -> incomingHistory
        sameMarket && previous.history.size >= 2 -> previous.history
        else -> incomingHistory
      }.toMutableList()
  // Without probabilities or a non-blank updatedAt, the base is returned unchanged.
  val probabilities = incoming.probabilities ?: return base
  val updatedAt = incoming.updatedAt?.takeIf { it.isNotBlank() } ?: return base
  val lastPoint = base.lastOrNull()

  // A point is added only when home, draw or away moved by at least 0.0005. For example, home
  // moving from 0.5120 to 0.5123 with the others unchanged differs by 0.0003, so no point is
  // added.
  val shouldAppend =
      lastPoint == null ||
          max(
                  abs(lastPoint.home - probabilities.home),
                  max(abs(lastPoint.draw - probabilities.draw), abs(lastPoint.away - probabilities.away)),
              ) >= 0.0005

  // A point with the same timestamp as the last one is never added twice.
  if (shouldAppend && lastPoint?.t != updatedAt) {
    base +=
        HistoryPoint(
            t = updatedAt,
            home = probabilities.home,
            draw = probabilities.draw,
            away = probabilities.away,
        )
  }

  // Only the newest 1500 points are kept.
  return base.takeLast(1500)
}
/** What the feed shows before its first answer. */
internal fun loadingSnapshot() = ProbabilitySnapshot(status = "loading")

/** A failed fetch, with code naming the string resource to show (such as "network_error"). */
internal fun errorSnapshot(code: String) = ProbabilitySnapshot(status = "error", errorCode = code)
