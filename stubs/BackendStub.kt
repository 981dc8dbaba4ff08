// A stand-in of the app's own backend for runs and tests on this machine: serves the /v1 API from stubs/backend.json on 127.0.0.1.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*

class BackendStub(dataFile: File = File("stubs/backend.json")) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val projects = data.list("projects")
    private val chat = data["chat"]!!.jsonObject
    private val matches = projects.flatMap { p -> p.list("matches").map { Match(p, it) } }.associateBy { it.slug }
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, Pair<Int, Int>>()
    private val messages = mutableListOf<JsonObject>()
    private val sockets = mutableMapOf<String, MutableSet<WebSocket>>()
    private val server = MockWebServer()

    /** Start times count from now, so "startInMinutes": -30 began half an hour ago and is live. */
    private class Match(val project: JsonObject, m: JsonObject) {
        val slug = m.s("slug")!!
        val start: Instant = Instant.now().plusSeconds(60L * m.int("startInMinutes")!!)
        val live get() = !start.isAfter(Instant.now())
        val candidate = obj("slug" to slug, "homeTeam" to m["homeTeam"], "awayTeam" to m["awayTeam"], "startTime" to start, "projectId" to project["id"])
        val score = m.s("score")
        val bestOf = m.int("bestOf")
        var p = m["p"]!!.jsonArray.map { it.jsonPrimitive.double }
        val history = mutableListOf(point(p))
    }

    private class User(val email: String, val hash: String, var points: Int, val title: String) {
        val id = UUID.randomUUID().toString()
        val createdAt: Instant = Instant.now()
        var nickname = email.substringBefore('@')
        var avatarKey = "avatar-1"
        var vipStart: Instant? = null
        var vipEnd: Instant? = null
        val vip get() = vipEnd?.isAfter(Instant.now()) == true
    }

    private class Fail(val code: Int, message: String, val error: String? = null) : Exception(message)

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@BackendStub) {
                try {
                    handle(request)
                } catch (e: Fail) {
                    reply(e.code, obj("ok" to false, "error" to e.error, "message" to e.message))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    fun setProbabilities(slug: String, home: Double, draw: Double, away: Double) = synchronized(this) {
        val m = matches.getValue(slug)
        m.p = listOf(home, draw, away)
        m.history += point(m.p)
        sockets[slug]?.forEach { it.send(envelope(m)) }
    }

    fun addRedeemCode(code: String, points: Int, vipDays: Int = 0) = synchronized(this) { codes[code] = points to vipDays }

    fun grantVip(email: String, days: Int) = synchronized(this) { extendVip(users.getValue(email.lowercase()), days) }

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val q = { key: String -> url.queryParameter(key) }
        val body by lazy { runCatching { Json.parseToJsonElement(r.body.readUtf8()).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val auth = { tokens[token] ?: throw Fail(401, "Please sign in again.") }
        return when ("${r.method} ${url.encodedPath}") {
            "GET /v1/bootstrap" -> ok("projects" to projects.map(::projectJson), "androidApp" to data["androidApp"])
            "GET /v1/snapshot" -> find(q("competition"), q("matchSlug")).let { m ->
                snapshot(m).let { ok("snapshot" to it, "candidates" to it["matchCandidates"], "selectedMatchSlug" to m.slug) }
            }
            "GET /v1/ws" -> MockResponse().withWebSocketUpgrade(listener(find(q("competition"), q("matchSlug"))))
            "POST /v1/auth/password-entry" -> passwordEntry(body)
            "GET /v1/me" -> account(auth())
            "PUT /v1/me" -> auth().let { u ->
                u.nickname = body.s("nickname")?.trim()?.ifEmpty { null } ?: throw Fail(400, "Enter a nickname.")
                body.s("avatarKey")?.let { u.avatarKey = it }
                account(u)
            }
            "POST /v1/redeem" -> auth().let { u ->
                val code = body.s("code").orEmpty().trim()
                val (points, days) = codes.remove(code) ?: throw Fail(400, "This code is invalid or already used.")
                u.points += points
                if (days > 0) extendVip(u, days)
                account(u, "Redeemed $code")
            }
            "POST /v1/auth/logout" -> ok().also { tokens.remove(token) }
            "GET /v1/chat/messages" -> room(q("matchSlug")).let { slug ->
                ok("enabled" to true, "config" to config(slug), "matchSlug" to slug, "messages" to messages.filter {
                    it.s("matchSlug") == slug && Instant.parse(it.s("expiresAt")).isAfter(Instant.now())
                })
            }
            "POST /v1/chat/messages" -> sendChat(auth(), body)
            else -> throw Fail(404, "Not found.", "not_found")
        }
    }

    private fun passwordEntry(body: JsonObject): MockResponse {
        val email = body.s("email").orEmpty().trim().lowercase()
        val password = body.s("password").orEmpty()
        val confirm = body.s("confirmPassword")
        if (email.isEmpty() || password.isEmpty()) throw Fail(400, "Enter an email and a password.")
        val user = users[email]
        val action = when {
            user != null -> if (user.hash == sha256(password)) "login" else throw Fail(401, "Wrong email or password.")
            confirm == null -> return reply(200, obj("ok" to false, "action" to "confirm_registration", "email" to email,
                "message" to "Confirm your password to create an account."))
            confirm != password -> throw Fail(400, "The passwords do not match.")
            else -> "register"
        }
        // The first account is the founder's.
        val u = user ?: User(email, sha256(password), data.int("registrationPoints")!!, if (users.isEmpty()) "Founder" else "Free")
        val token = UUID.randomUUID().toString()
        users[email] = u
        tokens[token] = u
        return account(u, "Account created.".takeIf { user == null }, "action" to action, "sessionToken" to token)
    }

    private fun sendChat(u: User, body: JsonObject): MockResponse {
        val slug = room(body.s("matchSlug"))
        val config = config(slug)
        val text = body.s("text").orEmpty().trim()
        val max = config.int("maxMessageLength")!!
        if (text.isEmpty() || text.length > max) throw Fail(400, "A message holds 1 to $max characters.")
        if (config.s("sendAccess") == "vip" && !u.vip) throw Fail(403, "Only VIP members can write in this room.")
        val spent = body.int("pointsSpent") ?: 0
        // Spending nothing sends a normal message; otherwise the points must match one tier.
        val tier = if (spent == 0) obj("durationSec" to config["normalDurationSec"], "priority" to 0)
        else config.list("pointTiers").firstOrNull { it.int("points") == spent } ?: throw Fail(400, "No tier costs $spent points.")
        if (u.points < spent) throw Fail(400, "Not enough points.")
        u.points -= spent
        val now = Instant.now()
        val message = obj("id" to UUID.randomUUID().toString(), "matchSlug" to slug, "userId" to u.id, "nickname" to u.nickname,
            "avatarKey" to u.avatarKey, "text" to text, "pointsSpent" to spent, "priority" to tier["priority"],
            "createdAt" to now, "expiresAt" to now.plusSeconds(tier.int("durationSec")!!.toLong()))
        messages += message
        return ok("message" to message, "user" to userJson(u))
    }

    /** Keeps each open socket under its match until it closes or fails. */
    private fun listener(m: Match) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@BackendStub) {
            sockets.getOrPut(m.slug) { mutableSetOf() } += webSocket
            webSocket.send(envelope(m))
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket).also { webSocket.close(1000, null) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        fun drop(webSocket: WebSocket) = synchronized(this@BackendStub) { sockets[m.slug]!!.remove(webSocket); Unit }
    }

    /** A blank slug picks the project's first match. */
    private fun find(projectId: String?, slug: String?): Match {
        val project = projects.firstOrNull { it.s("id") == projectId } ?: throw Fail(404, "Unknown project.", "unknown_project")
        return matches.values.firstOrNull { it.project == project && (slug.isNullOrBlank() || it.slug == slug) }
            ?: throw Fail(404, "Unknown match.", "unknown_match")
    }

    private fun room(slug: String?) = slug?.takeIf { it in matches } ?: throw Fail(404, "Unknown match.", "unknown_match")

    private fun config(slug: String) = JsonObject(chat - "vipRooms" + obj("enabled" to true,
        "sendAccess" to if (JsonPrimitive(slug) in chat["vipRooms"]!!.jsonArray) "vip" else "all"))

    private fun projectJson(p: JsonObject) = JsonObject(p - "matches" + ("projectId" to p["id"]!!))

    private fun envelope(m: Match) = obj("type" to "snapshot", "snapshot" to snapshot(m)).toString()

    private fun snapshot(m: Match) = obj(
        "status" to "ready",
        "fixture" to JsonObject(m.candidate - "slug" + ("hasDraw" to m.project["hasDraw"]!!)),
        "sports" to obj("live" to m.live, "ended" to false, "startTime" to m.start, "score" to m.score),
        "probabilities" to probabilities(m.p),
        "colors" to data["colors"],
        "project" to projectJson(m.project),
        "history" to m.history,
        "series" to m.bestOf?.let { series(m, it) },
        "matchCandidates" to matches.values.filter { it.project == m.project }.map { JsonObject(it.candidate + obj("live" to it.live, "ended" to false)) },
        "selectedMatchSlug" to m.slug,
        "selectedProjectId" to m.project["id"],
        "updatedAt" to m.history.last()["t"],
        "nextRefreshMs" to 60_000,
    )

    /** The series chance follows from the game chance and the score; for example, 1-0 in a best of 3 at 0.6 a game gives 0.84. */
    private fun series(m: Match, bestOf: Int): JsonObject {
        val (won, lost) = m.score?.split("-")?.map(String::toInt) ?: listOf(0, 0)
        val need = bestOf / 2 + 1
        val game = won + lost + 1
        val home = seriesWin(need - won, need - lost, m.p[0] / (m.p[0] + m.p[2]))
        return obj(
            "bestOf" to bestOf,
            "currentGame" to obj("number" to game, "label" to "${m.project.s("segmentLabel")} $game",
                "isDecider" to (won == need - 1 && lost == need - 1), "probabilities" to probabilities(m.p)),
            "primary" to "game",
            "seriesProbabilities" to probabilities(listOf(home, 0.0, 1 - home)),
            "showSeriesSummary" to true,
        )
    }

    private fun seriesWin(home: Int, away: Int, p: Double): Double =
        if (home == 0) 1.0 else if (away == 0) 0.0 else p * seriesWin(home - 1, away, p) + (1 - p) * seriesWin(home, away - 1, p)

    private fun extendVip(u: User, days: Int) {
        if (!u.vip) u.vipStart = Instant.now().also { u.vipEnd = it }
        u.vipEnd = u.vipEnd!!.plusSeconds(days * 86_400L)
    }

    private fun account(u: User, message: String? = null, vararg more: Pair<String, Any?>) = ok(
        "user" to userJson(u), "message" to message, *more,
        "vip" to if (u.vip) obj("level" to "vip1", "label" to "VIP", "active" to true, "startsAt" to u.vipStart, "expiresAt" to u.vipEnd)
        else obj("level" to "free", "label" to "Free", "active" to false),
    )

    private fun userJson(u: User) = obj("id" to u.id, "email" to u.email, "nickname" to u.nickname, "avatarKey" to u.avatarKey,
        "points" to u.points, "title" to u.title.lowercase(), "titleLabel" to u.title, "createdAt" to u.createdAt)

    private fun ok(vararg fields: Pair<String, Any?>) = reply(200, obj("ok" to true, *fields))

    private fun reply(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}

private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull

private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.intOrNull

private fun JsonObject.list(key: String) = this[key]!!.jsonArray.map { it.jsonObject }

private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun point(p: List<Double>) = JsonObject(probabilities(p) + ("t" to JsonPrimitive(Instant.now().toString())))

private fun probabilities(p: List<Double>) = obj("home" to p[0], "draw" to p[1], "away" to p[2])

/** Builds a JSON object from plain values and leaves out nulls; an Instant becomes its ISO-8601 text. */
private fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.filter { it.second != null }.associate {
    val v = it.second
    it.first to when (v) {
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map { e -> e as JsonElement })
        else -> JsonPrimitive(v.toString())
    }
})
