/*
 * Stand-in for the music platform's HTTPS API, which can't be had here. It serves the routes that
 * ApiClient calls under /api/v1 on this machine (default https://localhost:8443, a self-signed
 * certificate made at start), keeps its state in memory, seeded from stubs/seed.json, and speaks
 * the platform's protocol: CSRF tokens, a session cookie, X-Workspace-ID, commands answered with a
 * status_url and replayed by Idempotency-Key, chunked uploads checked by SHA-256, downloads of the
 * stored bytes.
 */
package app.zenbedor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(seed: JSONObject, host: String = "localhost", port: Int = 8443) {
    /** An error answered with its HTTP status and a JSON message. */
    class Failure(val status: Int, message: String) : RuntimeException(message)

    /** One request as the routes see it. */
    class Call(
        val method: String,
        val match: MatchResult,
        val query: Map<String, String>,
        val bytes: ByteArray,
        val account: JSONObject?,
        val workspace: Workspace?,
    ) {
        val body: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8)) }
        fun arg(index: Int) = match.groupValues[index]
        fun ws() = workspace ?: throw Failure(403, "Choose a workspace first.")
        fun user() = account ?: throw Failure(401, "Sign in to continue.")
    }

    /** Bytes stored for a download, with the size and SHA-256 that the API reports for them. */
    class Asset(val id: String, val kind: String, val bytes: ByteArray, val name: String = "") {
        val checksum = sha256(bytes)
        fun describe(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("byte_size", bytes.size)
            .put("checksum", checksum).put("checksum_sha256", checksum).put("name", name)
        /** The type its first bytes show: WAV's RIFF....WAVE, or MP3's ID3 tag or MPEG frame sync. */
        val mime = String(bytes.copyOf(minOf(12, bytes.size)), Charsets.ISO_8859_1).let { head ->
            when {
                head.startsWith("RIFF") && head.drop(8) == "WAVE" -> "audio/wav"
                head.startsWith("ID3") || head.length > 1 && head[0].code == 0xFF && head[1].code and 0xE0 == 0xE0 -> "audio/mpeg"
                else -> "application/octet-stream"
            }
        }
    }

    /** A workspace: its seed entry, members and each module's records, newest first. */
    class Workspace(val id: String, val name: String, val settings: JSONObject) {
        val members = mutableListOf<JSONObject>()
        val records = mutableMapOf<String, MutableList<JSONObject>>()
        fun rows(slug: String) = records.getOrPut(slug) { mutableListOf() }
        fun member(email: String) = members.firstOrNull { it.getString("email") == email }
    }

    private class Client(val id: String) {
        val tokens = mutableSetOf<String>()
        var account: JSONObject? = null
    }

    private class Operation(val id: String, var work: (() -> JSONObject)?) {
        var result: JSONObject? = null
    }

    private class Upload(val id: String, val owner: String, val kind: String, val size: Long, val checksum: String) {
        val chunks = sortedMapOf<Int, ByteArray>()
        var asset: String? = null
    }

    private class Route(val method: String, val pattern: Regex, val signedIn: Boolean, val handler: (Call) -> Any)

    private val lock = Any()
    private val accounts = mutableListOf<JSONObject>()
    private val workspaces = linkedMapOf<String, Workspace>()
    private val invitations = mutableListOf<JSONObject>()
    private val modules = mutableListOf<JSONObject>()
    private val clients = mutableMapOf<String, Client>()
    private val operations = mutableMapOf<String, Operation>()
    private val idempotency = mutableMapOf<String, String>()
    private val uploads = mutableMapOf<String, Upload>()
    val assets = mutableMapOf<String, Asset>()
    private val routes = mutableListOf<Route>()

    /** The platform's distribution terms, served to every workspace; null as when they can't be loaded. */
    var terms: JSONObject? = seed.optJSONObject("terms")

    /** Seconds the stand-in renderer takes for a promo video. */
    var renderSeconds = System.getProperty("stub.render-seconds", "3").toInt()

    /** How many chunks were received, counting each PUT. */
    var chunkWrites = 0

    /** Bytes per upload chunk: small, so that test files take several chunks. */
    var chunkSize = 16 * 1024

    /** While set, new operations stay pending, as with a slow worker; reading one after release runs it. */
    @Volatile var holdOperations = false

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(host, port), 0)
    val address: String

    init {
        load(seed)
        server.httpsConfigurator = HttpsConfigurator(Certificate.serverContext())
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        address = "https://$host:${server.address.port}"
        coreRoutes()
        releaseRoutes()
        accountRoutes(modules)
        vaultRoutes()
        studioRoutes()
        ledgerRoutes()
        partnerRoutes()
        caseRoutes(modules)
        // Last, so that a module's own records route comes first.
        route("GET", "([a-z][a-z-]*)/records") { call -> page(call.ws().rows(call.arg(1)), call.query) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun load(seed: JSONObject) {
        seed.getJSONArray("accounts").objects().forEach { accounts += JSONObject(it.toString()) }
        seed.getJSONArray("modules").objects().forEach { modules += it }
        seed.optJSONArray("invitations").objects().forEach {
            invitations += it.put("id", UUID.randomUUID().toString()).put("version", 1).put("status", "pending")
                .put("expires_at", java.time.LocalDate.now().plusDays(14).toString())
        }
        seed.getJSONArray("workspaces").objects().forEach { item ->
            val workspace = Workspace(item.getString("id"), item.getString("name"), item)
            item.getJSONArray("members").objects().forEach { member ->
                workspace.members += member.put("status", member.optString("status", "active")).put("version", 1)
                    .put("id", accounts.firstOrNull { it.getString("email") == member.getString("email") }?.getString("id") ?: UUID.randomUUID().toString())
            }
            item.optJSONArray("files").objects().forEach { file ->
                val asset = Asset(UUID.randomUUID().toString(), file.getString("kind"), java.util.Base64.getDecoder().decode(file.getString("base64")), file.getString("name"))
                assets[asset.id] = asset
                workspace.rows("master-vault") += vaultRow(asset, file.optString("detected_mime"))
            }
            item.optJSONObject("records")?.let { records ->
                records.keys().forEach { slug -> workspace.rows(slug).addAll(records.getJSONArray(slug).objects()) }
            }
            workspaces[workspace.id] = workspace
        }
    }

    /** Adds a route; groups of the pattern are the call's arguments. */
    fun route(method: String, pattern: String, signedIn: Boolean = true, handler: (Call) -> Any) {
        routes += Route(method, Regex(pattern), signedIn, handler)
    }

    fun workspace(id: String): Workspace = workspaces.getValue(id)

    fun invitationsOf(workspace: String): List<JSONObject> = invitations.filter { it.getString("workspace_id") == workspace }

    fun invitation(code: String): JSONObject = synchronized(lock) { invitations.first { it.getString("code") == code } }

    fun account(email: String): JSONObject = accountOrNull(email)!!

    fun accountOrNull(email: String): JSONObject? = synchronized(lock) { accounts.firstOrNull { it.getString("email") == email } }

    /** How many signed-in sessions the server holds. */
    fun sessions(): Int = synchronized(lock) { clients.values.count { it.account != null } }

    fun uploadCount(): Int = synchronized(lock) { uploads.size }

    private fun coreRoutes() {
        route("GET", "auth/csrf", signedIn = false) { JSONObject() } // answered in serve, which knows the client
        route("POST", "auth/login", signedIn = false) { call ->
            val email = call.body.optString("email").trim().lowercase()
            val account = accounts.firstOrNull { it.getString("email") == email && it.getString("password") == call.body.optString("password") }
                ?: throw Failure(401, "The email or password is incorrect.")
            Login(account)
        }
        route("POST", "auth/logout") { Logout }
        route("POST", "auth/accept-invitation", signedIn = false) { call -> acceptInvitation(call) }
        route("GET", "workspaces") { call ->
            val email = call.user().getString("email")
            JSONObject().put("data", JSONArray(workspaces.values.mapNotNull { ws ->
                ws.member(email)?.takeIf { it.getString("status") == "active" }?.let {
                    JSONObject().put("id", ws.id).put("name", ws.name).put("role_key", it.getString("role_key"))
                }
            }))
        }
        route("GET", "operations/([0-9a-f-]{36})") { call ->
            val operation = operations[call.arg(1)] ?: throw Failure(404, "Operation not found.")
            if (!holdOperations) operation.work?.let { work -> operation.work = null; operation.result = work() }
            val result = operation.result
            JSONObject().put("id", operation.id).put("state", if (result == null) "pending" else "succeeded").put("result", result ?: JSONObject.NULL)
        }
        route("GET", "dashboard/summary") { call ->
            val ws = call.ws()
            val summary = JSONObject().put("release_count", ws.rows("music-release").size)
            val posted = ws.rows("royalty-statements").filter { it.optString("status") == "posted" }
            summary.put("earnings", JSONObject().put("reason",
                if (posted.isEmpty()) "No royalty statement has been posted yet."
                else "Posted from ${posted.size} royalty statement(s): " + posted.groupBy { it.getString("currency") }.map { (currency, list) ->
                    "$currency " + money(list.sumOf { it.optLong("total_minor") }, exponent(currency)) }.joinToString()))
        }
        uploadRoutes("media/uploads")
        uploadRoutes("media/video-uploads")
    }

    private fun acceptInvitation(call: Call): Any {
        val invitation = invitations.firstOrNull { it.optString("code") == call.body.optString("code") && it.optString("status", "pending") == "pending" }
            ?: throw Failure(404, "This invitation is not valid or has already been used.")
        val email = invitation.getString("email")
        var account = accounts.firstOrNull { it.getString("email") == email }
        if (call.account != null) {
            if (call.account.getString("email") != email) throw Failure(403, "This invitation was sent to another email address.")
        } else if (account == null) {
            val password = call.body.optString("password")
            if (password.length < 8) throw Failure(422, "Choose a password of at least 8 characters.")
            account = JSONObject().put("id", UUID.randomUUID().toString()).put("email", email).put("password", password)
                .put("first_name", "").put("last_name", "")
            accounts += account
        } else if (account.getString("password") != call.body.optString("password")) {
            throw Failure(409, "An account with this email exists. Sign in, then accept from the account menu.")
        }
        val ws = workspace(invitation.getString("workspace_id"))
        ws.members.removeAll { it.getString("email") == email }
        ws.members += JSONObject().put("email", email).put("role_key", invitation.getString("role_key")).put("id", (account ?: call.user()).getString("id"))
            .put("permissions", invitation.optJSONArray("permissions") ?: JSONArray()).put("status", "active").put("version", 1)
        invitation.put("status", "accepted")
        return JSONObject().put("workspace", JSONObject().put("id", ws.id).put("name", ws.name))
    }

    private fun uploadRoutes(base: String) {
        route("POST", base) { call ->
            val size = call.body.optLong("size_bytes")
            val checksum = call.body.optString("checksum_sha256")
            if (size !in 1..64L * 1024 * 1024 || !checksum.matches(Regex("[0-9a-f]{64}"))) throw Failure(422, "Invalid upload size or checksum.")
            val upload = Upload(UUID.randomUUID().toString(), call.ws().id, call.body.optString("kind"), size, checksum)
            uploads[upload.id] = upload
            JSONObject().put("id", upload.id)
        }
        route("GET", "$base/([0-9a-f-]{36})") { call ->
            val upload = upload(call)
            JSONObject().put("id", upload.id).put("status", if (upload.asset == null) "receiving" else "ready")
                .put("chunk_size", chunkSize).put("received_chunks", JSONArray(upload.chunks.keys.toList()))
                .put("asset_id", upload.asset ?: JSONObject.NULL)
        }
        route("PUT", "$base/([0-9a-f-]{36})/chunks/(\\d+)") { call ->
            val upload = upload(call)
            val index = call.arg(2).toInt()
            if (call.bytes.isEmpty() || call.bytes.size > chunkSize || index.toLong() * chunkSize >= upload.size) throw Failure(422, "Invalid chunk.")
            if (call.query["sha256"] != sha256(call.bytes)) throw Failure(422, "The chunk failed its checksum.")
            upload.chunks[index] = call.bytes
            chunkWrites++
            JSONObject().put("received", index)
        }
        route("POST", "$base/([0-9a-f-]{36})/complete") { call ->
            val upload = upload(call)
            val bytes = upload.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
            if (bytes.size.toLong() != upload.size || sha256(bytes) != upload.checksum) throw Failure(422, "The uploaded file is incomplete or does not match its checksum.")
            val asset = Asset(UUID.randomUUID().toString(), upload.kind, bytes)
            assets[asset.id] = asset
            upload.asset = asset.id
            JSONObject().put("asset_id", asset.id)
        }
    }

    private fun upload(call: Call) = uploads[call.arg(1)]?.takeIf { it.owner == call.ws().id } ?: throw Failure(404, "Upload not found.")

    private object Logout
    private class Login(val account: JSONObject)

    private fun serve(exchange: HttpExchange) {
        val status: Int
        val answer: Any
        synchronized(lock) {
            val reply = try { handle(exchange) } catch (error: Failure) {
                error.status to JSONObject().put("message", error.message)
            } catch (error: Exception) {
                422 to JSONObject().put("message", "Invalid request: ${error.message}")
            }
            status = reply.first
            answer = reply.second
        }
        val bytes = if (answer is Asset) answer.bytes else answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (answer is Asset) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, if (status == 204 || status in 300..399) -1 else bytes.size.toLong())
        if (status != 204 && status !in 300..399) exchange.responseBody.write(bytes)
    }

    private fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val uri = exchange.requestURI
        val method = exchange.requestMethod
        val path = uri.rawPath
        if (!path.startsWith("/api/v1/")) throw Failure(404, "Not found.")
        // Like many servers, a trailing slash is redirected to the canonical route.
        if (path.length > 8 && path.endsWith("/")) {
            exchange.responseHeaders.add("Location", path.trimEnd('/'))
            return 301 to JSONObject()
        }
        val route = path.removePrefix("/api/v1/")
        val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.toMutableMap()
        exchange.requestHeaders.getFirst("X-Chunk-SHA256")?.let { query["sha256"] = it }
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
        var client = cookie?.let { clients[it] }
        if (route == "auth/csrf" && method == "GET") {
            if (client == null) client = newClient(exchange)
            val token = UUID.randomUUID().toString()
            client.tokens += token
            return 200 to JSONObject().put("csrf_token", token)
        }
        if (method != "GET" && (client == null || exchange.requestHeaders.getFirst("X-CSRF-Token") !in client.tokens)) {
            throw Failure(419, "The security token expired. Sign in again.")
        }
        val (found, match) = routes.firstNotNullOfOrNull { r ->
            r.pattern.matchEntire(route)?.takeIf { r.method == method }?.let { r to it }
        } ?: throw Failure(404, "Not found.")
        val account = client?.account
        if (found.signedIn && account == null) throw Failure(401, "Your session has ended. Sign in again.")
        val workspace = exchange.requestHeaders.getFirst("X-Workspace-ID")?.let { id ->
            workspaces[id]?.takeIf { ws -> account != null && ws.member(account.getString("email"))?.getString("status") == "active" }
                ?: throw Failure(403, "You are not an active member of this workspace.")
        }
        val bytes = exchange.requestBody.readBytes()
        val call = Call(method, match, query, bytes, account, workspace)
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        if (method == "POST" && key != null) {
            val scope = "${account?.getString("id")}|${workspace?.id}|$route|$key"
            val operation = operations[idempotency[scope]] ?: Operation(UUID.randomUUID().toString(), null).also { op ->
                val result = JSONObject(found.handler(call).toString())
                if (holdOperations) op.work = { result } else op.result = result
                operations[op.id] = op
                idempotency[scope] = op.id
            }
            return 202 to JSONObject().put("status_url", "/api/v1/operations/${operation.id}")
        }
        return when (val result = found.handler(call)) {
            is Login -> {
                // A new session cookie at sign-in; the pre-login client is dropped.
                clients.remove(client?.id)
                val session = newClient(exchange)
                session.account = result.account
                val token = UUID.randomUUID().toString()
                session.tokens += token
                200 to JSONObject().put("csrf_token", token).put("user", JSONObject().put("email", result.account.getString("email")))
            }
            is Logout -> {
                clients.remove(client?.id)
                exchange.responseHeaders.add("Set-Cookie", "session=; Path=/; Max-Age=0; Secure; HttpOnly")
                200 to JSONObject().put("signed_out", true)
            }
            else -> 200 to result
        }
    }

    private fun newClient(exchange: HttpExchange): Client {
        val client = Client(UUID.randomUUID().toString())
        clients[client.id] = client
        exchange.responseHeaders.add("Set-Cookie", "session=${client.id}; Path=/; Secure; HttpOnly")
        return client
    }

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun money(minor: Long, exponent: Int): String =
            java.math.BigDecimal.valueOf(minor, exponent).toPlainString()

        /** Starts the stand-in from the settings stub.host, stub.port and stub.seed. */
        fun fromSettings(): ApiServer = ApiServer(
            JSONObject(File(System.getProperty("stub.seed", "stubs/seed.json")).readText()),
            System.getProperty("stub.host", "localhost"),
            System.getProperty("stub.port", "8443").toInt(),
        ).start()
    }
}

/** The objects of a JSON array, skipping other values; null gives none. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * The stand-in's self-signed certificate for localhost, made once per JVM with the JDK's keytool.
 * trust() points the JVM's own trust settings (javax.net.ssl.trustStore) at it.
 */
object Certificate {
    private const val PASSWORD = "stand-in"
    // Shared through a system property, so every Robolectric sandbox of this JVM uses one certificate.
    private val folder: File by lazy {
        File(System.getProperty("stub.certificates") ?: createTempDir().path.also { System.setProperty("stub.certificates", it) })
    }

    private fun createTempDir(): File {
        val dir = java.nio.file.Files.createTempDirectory("api-stand-in").toFile()
        dir.deleteOnExit()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        fun run(vararg args: String) {
            val process = ProcessBuilder(keytool, *args).directory(dir).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
        run("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", PASSWORD)
        run("-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", PASSWORD, "-file", "server.cer")
        run("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer",
            "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD)
        return dir
    }

    fun serverContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        File(folder, "server.p12").inputStream().use { store.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** Makes this JVM trust the stand-in; call before the first HTTPS connection. */
    fun trust() {
        System.setProperty("javax.net.ssl.trustStore", File(folder, "trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}
