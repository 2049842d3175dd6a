/*
 * Stand-in for the dispatch backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers every call the driver app makes, with its state in memory, seeded from
 * stubs/seed.json. What the real backend would send by e-mail or what the dispatcher would do
 * (codes, one-time tokens, vehicles, bookings, builds) is reached through plain Kotlin calls.
 * A driver with e-mailed codes on (`email_otp`) gets one at each sign-in from a device they
 * have not chosen to trust.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubBackend(port: Int = 0, seed: File = File("stubs/seed.json")) : AutoCloseable {

    class Company(val id: String, val name: String, var trackingAllowed: Boolean)

    class Driver(val id: String, val email: String, var password: String, val name: String, val phone: String) {
        var companyId: String? = null
        var plate: String? = null
        var emailOtp = false
        var assignment: JsonObject = buildJsonObject { put("assigned", false) }
        val trustedDevices = mutableSetOf<String>()
        var trackingEnabled = false
        var consent = false
        var trackingUpdatedAt: Double? = null
        var status: String? = null
        var lastHeartbeatAt: Long? = null
        val locations = mutableListOf<JsonObject>()
    }

    private class Session(val id: String, val driverId: String, val token: String, val csrf: String)
    private class Challenge(val driverId: String, var code: String)
    private class OneTimeToken(val kind: String, val driverId: String, val companyId: String?)
    private class Build(val versionCode: Int, val versionName: String, val sha256: String, var apk: ByteArray)

    private val companies = mutableMapOf<String, Company>()
    private val drivers = mutableMapOf<String, Driver>()
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val tokens = mutableMapOf<String, OneTimeToken>()
    private val streams = mutableMapOf<String, MutableList<LinkedBlockingQueue<String>>>()
    private var build: Build? = null
    private var minSupported = 0

    /** The codes and links the backend would have e-mailed, newest last, per address. */
    val outbox = mutableListOf<Pair<String, String>>()
    val signups = mutableListOf<JsonObject>()
    var apkDownloads = 0
        private set

    private val random = SecureRandom()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val root = Json.parseToJsonElement(seed.readText()).jsonObject
        for (c in root.getValue("companies").jsonArray.map { it.jsonObject }) {
            companies[c.str("id")!!] = Company(c.str("id")!!, c.str("name")!!, c.bool("tracking_allowed") ?: false)
        }
        for (d in root.getValue("drivers").jsonArray.map { it.jsonObject }) {
            val driver = Driver(d.str("id")!!, d.str("email")!!, d.str("password")!!, d.str("name")!!, d.str("phone")!!)
            driver.companyId = d.str("company_id")
            driver.plate = d.str("plate")
            driver.emailOtp = d.bool("email_otp") ?: false
            d["assignment"]?.let { driver.assignment = it.jsonObject }
            drivers[driver.id] = driver
        }
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: IOException) {
                // The client went away.
            } finally {
                exchange.close()
            }
        }
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): StubBackend = apply { server.start() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    // --- What e-mail, the dispatcher and the release process do ---

    @Synchronized fun driver(email: String): Driver = drivers.values.first { it.email.equals(email, ignoreCase = true) }

    @Synchronized fun lastCode(email: String): String? = outbox.lastOrNull { it.first == email }?.second

    /** A one-time token as the e-mailed link carries it: `login`, `set_password` or `invitation`. */
    @Synchronized fun issueToken(kind: String, email: String, companyId: String? = null): String =
        newId().also { tokens[it] = OneTimeToken(kind, driver(email).id, companyId) }

    /** Lets every pending e-mailed code lapse. */
    @Synchronized fun expireChallenges() = challenges.clear()

    /** A sign-in from another device; returns its session id. */
    @Synchronized fun openSession(email: String): String = newSession(driver(email)).id

    /** Ends every session of the driver, as a dispatcher's "sign out everywhere" would. */
    @Synchronized fun endSessions(email: String) = sessions.values.removeAll { it.driverId == driver(email).id }

    @Synchronized fun sessionCount(email: String): Int = sessions.values.count { it.driverId == driver(email).id }

    @Synchronized fun assignVehicle(email: String, plate: String?) { driver(email).plate = plate }

    @Synchronized fun setCompanyTracking(companyId: String, allowed: Boolean) { companies.getValue(companyId).trackingAllowed = allowed }

    @Synchronized fun listening(email: String): Boolean = streams[driver(email).id].orEmpty().isNotEmpty()

    fun pushBooking(email: String, eventId: String, plate: String, pickup: String?, delivery: String?) =
        push(email, "book_event_received", buildJsonObject {
            put("event_id", eventId)
            put("plate", plate)
            // Unknown stops are sent as null.
            put("course", buildJsonObject { put("pickup", pickup); put("delivery", delivery) })
        })

    fun pushConfirmation(email: String, eventId: String, plate: String) =
        push(email, "booked_confirmed", buildJsonObject { put("event_id", eventId); put("plate", plate) })

    /** Publishes a build; the manifest's digest is that of [apk]. */
    @Synchronized fun publishBuild(versionCode: Int, versionName: String, apk: ByteArray) {
        build = Build(versionCode, versionName, sha256(apk), apk)
    }

    /** Serves other bytes for the published build, as a damaged mirror would; the digest stays. */
    @Synchronized fun replaceApk(apk: ByteArray) { build!!.apk = apk }

    @Synchronized fun setMinSupported(versionCode: Int) { minSupported = versionCode }

    // --- HTTP ---

    private class Reply(val code: Int, val body: JsonElement, val cookies: List<String> = emptyList())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/api/driver/me/events") return stream(exchange)
        if (exchange.requestMethod == "GET" && path.startsWith("/downloads/")) return download(exchange)
        val body = exchange.requestBody.readBytes().decodeToString()
        val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val reply = synchronized(this) { route(exchange, path, json) }
        reply.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", "$it; Path=/") }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String, json: JsonObject): Reply {
        val cookies = cookies(exchange)
        when ("${exchange.requestMethod} $path") {
            "POST /api/driver/login" -> {
                val driver = drivers.values.firstOrNull { it.email.equals(json.str("email"), ignoreCase = true) }
                if (driver == null || driver.password != json.str("password")) return error(401, "invalid credentials")
                if (driver.emailOtp && cookies["a64_device"] !in driver.trustedDevices) {
                    val id = newId()
                    challenges[id] = Challenge(driver.id, newCode())
                    outbox += driver.email to challenges.getValue(id).code
                    return Reply(200, buildJsonObject { put("outcome", "email_otp_sent") }, listOf("a64_challenge=$id"))
                }
                return signedIn(driver)
            }
            "POST /api/driver/login/token" -> {
                val token = takeToken(json.str("token"), "login") ?: return error(401, "invalid or used token")
                return signedIn(drivers.getValue(token.driverId))
            }
            "POST /api/driver/email-otp" -> {
                val id = cookies["a64_challenge"]
                val challenge = challenges[id] ?: return error(401, "no pending challenge")
                if (challenge.code != json.str("code")) return error(401, "invalid code")
                challenges.remove(id)
                return signedIn(drivers.getValue(challenge.driverId))
            }
            "POST /api/driver/email-otp/resend" -> {
                val challenge = challenges[cookies["a64_challenge"]] ?: return error(401, "no pending challenge")
                challenge.code = newCode()
                outbox += drivers.getValue(challenge.driverId).email to challenge.code
                return ok()
            }
            "POST /api/driver/set-password" -> {
                val password = json.str("password").orEmpty()
                if (password.length < 8) return error(400, "password too short")
                val token = takeToken(json.str("token"), "set_password") ?: return error(400, "invalid or used token")
                drivers.getValue(token.driverId).password = password
                return ok()
            }
            "POST /api/driver/accept-invitation" -> {
                val token = takeToken(json.str("token"), "invitation") ?: return error(400, "invalid or used token")
                drivers.getValue(token.driverId).companyId = token.companyId
                return ok()
            }
            "POST /api/driver/signup" -> {
                if (listOf("first_name", "last_name", "email", "phone").any { json.str(it).isNullOrBlank() }) {
                    return error(400, "all fields are required")
                }
                signups += json
                return ok()
            }
            "POST /api/driver/request-link" -> {
                drivers.values.firstOrNull { it.email.equals(json.str("email"), ignoreCase = true) }?.let { driver ->
                    outbox += driver.email to "https://driver.app.example/driver-login?token=${issueToken("login", driver.email)}"
                }
                // The same answer whether or not the address is known.
                return ok()
            }
            "GET /api/driver/update-manifest" -> {
                val b = build ?: return error(404, "no build published")
                return Reply(200, buildJsonObject {
                    put("versionCode", b.versionCode)
                    put("versionName", b.versionName)
                    put("url", "${url}downloads/driver-${b.versionCode}.apk")
                    put("sha256", b.sha256)
                    put("min_supported", minSupported)
                })
            }
        }
        val session = authenticate(exchange, cookies) ?: return error(401, "not authenticated")
        if (session === CSRF_REFUSED) return error(403, "CSRF check failed")
        val driver = drivers.getValue(session.driverId)
        return when ("${exchange.requestMethod} $path") {
            "POST /api/driver/logout" -> {
                sessions.remove(session.id)
                Reply(200, okBody(), listOf("a64_session=; Max-Age=0", "a64_csrf=; Max-Age=0"))
            }
            "POST /api/driver/trust-device" -> {
                val trust = json.str("choice") == "trust"
                val device = newId()
                if (trust) driver.trustedDevices += device
                Reply(
                    200,
                    buildJsonObject { put("ok", true); put("trusted", trust) },
                    if (trust) listOf("a64_device=$device; Max-Age=31536000") else emptyList(),
                )
            }
            "GET /api/driver/me" -> Reply(200, buildJsonObject { put("name", driver.name); put("email", driver.email) })
            "GET /api/driver/me/profile" -> Reply(200, buildJsonObject {
                put("name", driver.name)
                put("email", driver.email)
                put("phone", driver.phone)
                put("company", driver.companyId?.let { companies[it]?.name })
                put("vehicle", driver.plate?.let { buildJsonObject { put("plate", it) } } ?: JsonNull)
            })
            "GET /api/driver/me/assignment" -> Reply(200, driver.assignment)
            "GET /api/driver/me/tracking" -> Reply(200, trackingView(driver))
            "POST /api/driver/me/tracking" -> {
                driver.trackingEnabled = json.bool("enabled") ?: return error(400, "enabled is required")
                json.bool("consent")?.let { driver.consent = it }
                driver.trackingUpdatedAt = now()
                Reply(200, trackingView(driver))
            }
            "POST /api/driver/me/location" -> {
                if (!captureAllowed(driver)) return error(403, "location capture is not allowed")
                val location = JsonObject(json + ("received_at" to JsonPrimitive(now())))
                driver.locations += location
                Reply(200, buildJsonObject { put("driver_id", driver.id); put("location", location) })
            }
            "POST /api/driver/me/leave-company" -> {
                if (driver.companyId == null) return error(409, "not in a company")
                driver.companyId = null
                driver.plate = null
                ok()
            }
            "GET /api/driver/me/sessions" -> Reply(200, buildJsonObject {
                put("sessions", buildJsonArray {
                    sessions.values.filter { it.driverId == driver.id }.forEach {
                        add(buildJsonObject { put("id", it.id); put("stage", if (it == session) "current" else "active") })
                    }
                })
            })
            "POST /api/driver/me/sessions/revoke-others" -> {
                val others = sessions.values.filter { it.driverId == driver.id && it != session }
                others.forEach { sessions.remove(it.id) }
                Reply(200, buildJsonObject { put("ok", true); put("revoked", others.size) })
            }
            "POST /api/driver/me/status" -> {
                val status = json.str("status")
                if (status !in setOf("available", "on_trip", "off")) return error(400, "unknown status")
                driver.status = status
                ok()
            }
            "POST /api/driver/me/heartbeat" -> {
                driver.lastHeartbeatAt = System.currentTimeMillis()
                ok()
            }
            else -> error(404, "no such endpoint")
        }
    }

    /**
     * The session of the request: by cookie (whose writes must carry the CSRF header), else by
     * bearer token.
     */
    private fun authenticate(exchange: HttpExchange, cookies: Map<String, String>): Session? {
        sessions[cookies["a64_session"]]?.let { session ->
            val safe = exchange.requestMethod == "GET"
            return if (safe || exchange.requestHeaders.getFirst("X-CSRFToken") == session.csrf) session else CSRF_REFUSED
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return sessions.values.firstOrNull { it.token == bearer }
    }

    private fun stream(exchange: HttpExchange) {
        val session = synchronized(this) { authenticate(exchange, cookies(exchange)) }
        if (session == null || session === CSRF_REFUSED) {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        val queue = LinkedBlockingQueue<String>()
        synchronized(this) { streams.getOrPut(session.driverId) { mutableListOf() } += queue }
        try {
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            var frame = ": connected\n\n"
            while (true) {
                exchange.responseBody.write(frame.toByteArray())
                exchange.responseBody.flush()
                frame = queue.poll(15, TimeUnit.SECONDS) ?: ": keep-alive\n\n"
            }
        } catch (e: InterruptedException) {
            // Server shutting down.
        } finally {
            synchronized(this) { streams[session.driverId]?.remove(queue) }
        }
    }

    private fun push(email: String, event: String, data: JsonObject) = synchronized(this) {
        streams[driver(email).id].orEmpty().forEach { it.put("event: $event\ndata: $data\n\n") }
    }

    private fun download(exchange: HttpExchange) {
        val apk = synchronized(this) {
            apkDownloads++
            build?.takeIf { exchange.requestURI.path == "/downloads/driver-${it.versionCode}.apk" }?.apk
        }
        if (apk == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, apk.size.toLong())
        exchange.responseBody.write(apk)
    }

    private fun signedIn(driver: Driver): Reply {
        val session = newSession(driver)
        return Reply(
            200,
            buildJsonObject { put("outcome", "signed_in"); put("token", session.token) },
            listOf("a64_session=${session.id}; HttpOnly", "a64_csrf=${session.csrf}", "a64_challenge=; Max-Age=0"),
        )
    }

    private fun newSession(driver: Driver): Session =
        Session(newId(), driver.id, newId(), newId()).also { sessions[it.id] = it }

    private fun takeToken(value: String?, kind: String): OneTimeToken? =
        tokens[value]?.takeIf { it.kind == kind }?.also { tokens.remove(value) }

    private fun captureAllowed(driver: Driver): Boolean =
        driver.trackingEnabled && driver.consent && companies[driver.companyId]?.trackingAllowed == true

    private fun trackingView(driver: Driver) = buildJsonObject {
        put("tracking_enabled", driver.trackingEnabled)
        put("consent", driver.consent)
        put("source", "driver")
        put("updated_at", driver.trackingUpdatedAt)
        put("capture_allowed", captureAllowed(driver))
    }

    private fun cookies(exchange: HttpExchange): Map<String, String> =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to it[1] }

    private fun ok() = Reply(200, okBody())
    private fun okBody() = buildJsonObject { put("ok", true) }
    private fun error(code: Int, message: String) = Reply(code, buildJsonObject { put("ok", false); put("error", message) })
    private fun newId(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun newCode(): String = "%06d".format(random.nextInt(1_000_000))
    private fun now(): Double = System.currentTimeMillis() / 1000.0
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    private companion object {
        /** Stands for a cookie session whose write came without its CSRF header. */
        val CSRF_REFUSED = Session("", "", "", "")
    }
}
