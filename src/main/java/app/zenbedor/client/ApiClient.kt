/*
 * Talks to one JSON API at a fixed origin, keeping session cookies, a CSRF token and an optional
 * workspace id that open attaches to each request it builds. JSON calls run through request and
 * exchange, which send the body, reject redirects, store response cookies, parse the reply and
 * turn HTTP 400 and above into Failure. Downloads skip exchange: downloadCheckedRoute checks the
 * path against a route pattern, then streams the body to a file and verifies its size and SHA-256.
 * upload hashes a file, creates or resumes a server-side upload, sends only the missing chunks and
 * then completes it.
 */
package app.zenbedor.client

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class ApiClient @JvmOverloads constructor(address: String, testLoopback: Boolean = false) {

    /** Error response from the API, carrying its HTTP status. */
    class Failure(@JvmField val status: Int, message: String) : IOException(message)
    /**
     * Receives the percentage messages upload sends before each chunk.
     */
    interface Progress { fun update(message: String) }

    @JvmField
    val origin: String
    /**
     * Accepts cookies only from the server that set them; exchange fills it from responses and
     * open reads it back into request headers.
     */
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    /**
     * Sent as X-CSRF-Token on non-GET requests whenever set.
     */
    private var csrf: String? = null
    @JvmField
    var workspace: String? = null
    /**
     * Maps "workspace:kind:checksum" to an Upload so a retried upload of the same file reuses its
     * server id and idempotency keys; logout clears it.
     */
    private val uploads = HashMap<String, Upload>()

    init {
        // URI.create throws IllegalArgumentException on malformed text, just as the require checks
        // below do.
        val base = URI.create(address.trim())
        require(base.scheme == "https" ||
            (testLoopback && base.scheme == "http" && base.host == "127.0.0.1")) {
            "Enter the HTTPS address of your server, without a page path."
        }
        require(base.host != null && base.userInfo == null && base.query == null && base.fragment == null &&
            (base.path.isEmpty() || base.path == "/")) {
            "Enter the HTTPS address of your server, without a page path."
        }
        origin = base.scheme + "://" + base.rawAuthority
    }

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun login(email: String, password: String): JSONObject {
        // The pre-login token lets the login POST carry X-CSRF-Token; it is then replaced by the
        // session's own token.
        csrf = get("/api/v1/auth/csrf").getString("csrf_token")
        val session = request("POST", "/api/v1/auth/login",
            `object`("email", email, "password", password), null)
        csrf = session.getString("csrf_token")
        return session
    }

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun acceptInvitation(code: String, password: String): JSONObject {
        // The current session's token is restored in finally, whether or not the invitation call
        // succeeds; an empty password is left out of the body.
        val previousCsrf = csrf
        try {
            csrf = get("/api/v1/auth/csrf").getString("csrf_token")
            val body = `object`("code", code)
            if (password.isNotEmpty()) body.put("password", password)
            return request("POST", "/api/v1/auth/accept-invitation", body, null)
        } finally {
            csrf = previousCsrf
        }
    }

    @Throws(IOException::class, URISyntaxException::class)
    fun logout() {
        request("POST", "/api/v1/auth/logout", null, null)
        // Local state is cleared only after the logout POST returns; if it throws, cookies, token
        // and uploads remain.
        cookies.cookieStore.removeAll()
        csrf = null
        uploads.clear()
    }

    @Throws(IOException::class, URISyntaxException::class)
    fun get(path: String): JSONObject = request("GET", path, null, null)

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun command(path: String, body: JSONObject, key: String): JSONObject {
        // The key makes a repeated POST return the same operation; its status_url is fetched once
        // and still passes open's path check.
        val accepted = request("POST", path, body, mapOf("Idempotency-Key" to key))
        val operation = get(accepted.getString("status_url"))
        // Any state other than "succeeded", including one still running, throws, so callers retry
        // with the same key to check again.
        if (operation.optString("state") != "succeeded") throw IOException(
            "Operation is pending. Retry with the same details to check it.")
        return operation.getJSONObject("result")
    }

    @Throws(IOException::class, URISyntaxException::class)
    fun request(method: String, path: String, body: JSONObject?, headers: Map<String, String>?): JSONObject {
        // A null body sends no payload and no Content-Type.
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        return exchange(method, path, bytes, "application/json", headers)
    }

    @Throws(IOException::class, URISyntaxException::class)
    private fun exchange(
        method: String,
        path: String,
        payload: ByteArray?,
        contentType: String,
        headers: Map<String, String>?
    ): JSONObject {
        val connection = open(method, path, headers)
        try {
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { output -> output.write(payload) }
            }
            // Reading responseCode performs the request; with redirects not followed, a 3xx status
            // arrives here and is rejected.
            val status = connection.responseCode
            if (status in 300..399) {
                throw IOException("The server redirected the API request. Check its HTTPS address.")
            }
            // Cookies are stored before the status or body is checked, so error responses can
            // still set them.
            cookies.put(connection.url.toURI(), connection.headerFields)
            // errorStream can be null; an empty body then fails JSON parsing and reports an
            // invalid response instead of Failure.
            val bytes = (if (status >= 400) connection.errorStream else connection.inputStream)?.use {
                readLimited(it)
            } ?: ByteArray(0)
            val response = try {
                JSONObject(String(bytes, Charsets.UTF_8))
            } catch (error: JSONException) {
                throw IOException("The server did not return a valid API response (HTTP $status).", error)
            }
            // The server's "message" field becomes the exception text, with a fixed fallback.
            if (status >= 400) throw Failure(status, response.optString("message", "Request failed."))
            return response
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun open(method: String, path: String, headers: Map<String, String>?): HttpURLConnection {
        // Only /api/v1/ paths without backslashes, '#' or ".." are sent, so origin plus path keeps
        // the same host.
        if (!path.startsWith("/api/v1/") || path.contains('\\') || path.contains('#') || path.contains("..")) {
            throw IOException("Invalid server route.")
        }
        val target = URI.create(origin + path)
        val connection = target.toURL().openConnection() as HttpURLConnection
        // Redirects are never followed, keeping cookies and token on the one origin.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 30_000
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Origin", origin)
        workspace?.let { connection.setRequestProperty("X-Workspace-ID", it) }
        // GET requests never carry the CSRF token.
        if (method != "GET") csrf?.let { connection.setRequestProperty("X-CSRF-Token", it) }
        // cookies.get returns ready-made header entries such as Cookie for this URI.
        for ((name, values) in cookies.get(target, emptyMap())) {
            for (value in values) connection.addRequestProperty(name, value)
        }
        // Caller headers go last, so they replace any same-named header set above.
        headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadReviewAsset(path: String, target: File, size: Long, checksum: String) {
        // Regex.matches needs the whole path to fit; [0-9a-f-]{36} is a 36-character id of
        // lowercase hex and hyphens.
        downloadCheckedRoute(path, target, size, checksum,
            "/api/v1/music-release/review/[0-9a-f-]{36}/(audio|artwork)", "Invalid review asset.")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadMasterAsset(path: String, target: File, size: Long, checksum: String) {
        downloadCheckedRoute(path, target, size, checksum,
            "/api/v1/master-vault/downloads/[0-9a-f-]{36}/file", "Invalid download ticket.")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadMasteringAsset(path: String, target: File, size: Long, checksum: String) {
        downloadCheckedRoute(path, target, size, checksum,
            "/api/v1/advanced-mastering/requests/[0-9a-f-]{36}/(source|outputs/[0-9a-f-]{36})",
            "Invalid mastering file route.")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadPromoAsset(path: String, target: File, size: Long, checksum: String) {
        downloadCheckedRoute(path, target, size, checksum,
            "/api/v1/promo-video-generator/renders/[0-9a-f-]{36}/file", "Invalid video file route.")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadVideoMaster(path: String, target: File, size: Long, checksum: String) {
        downloadCheckedRoute(path, target, size, checksum,
            "/api/v1/vevo-video-release/records/[0-9a-f-]{36}/master", "Invalid video master route.")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun downloadCheckedRoute(
        path: String,
        target: File,
        size: Long,
        checksum: String,
        route: String,
        error: String
    ) {
        if (!Regex(route).matches(path)) throw IOException(error)
        // The checksum must be 64 lowercase hex digits because it is compared as an exact string
        // with hex output.
        if (size !in 1..MAX_FILE.toLong() || !SHA256.matches(checksum)) throw IOException("Invalid file metadata.")
        val connection = open("GET", path, null)
        try {
            // Any status but 200 fails before the file is touched.
            if (connection.responseCode != 200) throw IOException("The original file is unavailable.")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // target is written as the body arrives, before it is verified. Callers pass a temp
            // file of their own, use it only after this returns and delete it when this throws.
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        total += read
                        // Stops as soon as more bytes than announced arrive, so at most size bytes
                        // are written.
                        if (total > size) throw IOException("Original file size changed.")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Both the exact byte count and the digest must match; a shorter body fails here.
            if (total != size || checksum != hex(digest.digest())) throw IOException("Original file failed verification.")
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class, URISyntaxException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun upload(file: File, kind: String, progress: Progress): String {
        // A missing file reports length 0 and is rejected with the same message as an oversized
        // one.
        val size = file.length()
        if (size !in 1..MAX_FILE.toLong()) throw IOException("Choose a file of at most 64 MiB.")
        val sourceDigest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                sourceDigest.update(buffer, 0, read)
            }
        }
        val checksum = hex(sourceDigest.digest())
        // An unset workspace appears as "null" in the key.
        val key = "$workspace:$kind:$checksum"
        val upload = uploads.getOrPut(key) { Upload() }
        val base = if (kind == "video") "/api/v1/media/video-uploads" else "/api/v1/media/uploads"
        // The server upload is created once per key; a retry after a failed create reuses
        // startKey, so the server can return the same id.
        val id = upload.id ?: command(base,
            `object`("kind", kind, "size_bytes", size, "checksum_sha256", checksum),
            upload.startKey
        ).getString("id").also { upload.id = it }
        val route = "$base/$id"
        val status = get(route)
        // A ready upload returns its asset at once and sends no chunks.
        if (status.optString("status") == "ready") return status.getString("asset_id")
        val chunkSize = status.getInt("chunk_size")
        // Chunk sizes from 1 byte to 1 MiB are accepted.
        if (chunkSize !in 1..1_048_576) throw IOException("Unsupported upload chunk size.")
        val received = status.getJSONArray("received_chunks")
        val done = HashSet<Int>()
        for (i in 0 until received.length()) done.add(received.getInt(i))
        RandomAccessFile(file, "r").use { source ->
            var chunk = 0
            var offset = 0L
            // With size 2,500,000 and chunk size 1,048,576, chunks 0, 1 and 2 start at offsets 0,
            // 1,048,576 and 2,097,152, and the last holds 402,848 bytes.
            while (offset < size) {
                // Chunks the server already holds are skipped when resuming.
                if (!done.contains(chunk)) {
                    val payload = ByteArray(minOf(chunkSize.toLong(), size - offset).toInt())
                    source.seek(offset)
                    source.readFully(payload)
                    // At offset 1,048,576 of 2,500,000 this reports 41%; skipped chunks report
                    // nothing.
                    progress.update("Uploading $kind ${offset * 100 / size}%")
                    // digest(payload) hashes only this chunk, because the earlier digest() call
                    // reset sourceDigest.
                    exchange("PUT", "$route/chunks/$chunk", payload, "application/octet-stream",
                        mapOf("X-Chunk-SHA256" to hex(sourceDigest.digest(payload))))
                }
                chunk++
                offset += chunkSize.toLong()
            }
        }
        // finishKey stays fixed per file, so repeating completion after a pending result checks
        // the same operation.
        return command("$route/complete", JSONObject(), upload.finishKey).getString("asset_id")
    }

    /**
     * Random keys are created once per upload key and last for the life of this client or until
     * logout.
     */
    private class Upload {
        var id: String? = null
        val startKey: String = UUID.randomUUID().toString()
        val finishKey: String = UUID.randomUUID().toString()
    }
    companion object {
        /**
         * 64 MiB, which is 67,108,864 bytes.
         */
        const val MAX_FILE = 64 * 1024 * 1024
        private val SHA256 = Regex("[a-f0-9]{64}")
        @JvmStatic
        fun `object`(vararg values: Any?): JSONObject {
            val result = JSONObject()
            try {
                var i = 0
                while (i < values.size) {
                    result.put(values[i] as String, values[i + 1])
                    i += 2
                }
            } catch (error: JSONException) {
                throw IllegalArgumentException(error)
            }
            return result
        }
        /**
         * Writes two lowercase digits per byte, high nibble first, e.g. 0xA5 gives "a5"; masking
         * with 15 drops the sign bits of negative bytes.
         */
        private fun hex(bytes: ByteArray): String {
            val out = StringBuilder(bytes.size * 2)
            for (byte in bytes) {
                out.append(Character.forDigit(byte.toInt() shr 4 and 15, 16))
                out.append(Character.forDigit(byte.toInt() and 15, 16))
            }
            return out.toString()
        }
        /**
         * Buffers a response body and throws once it would exceed 2 MiB, 2,097,152 bytes.
         */
        private fun readLimited(input: InputStream): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) return out.toByteArray()
                if (out.size() + count > 2 * 1024 * 1024) throw IOException("Server response is too large.")
                out.write(buffer, 0, count)
            }
        }
        /**
         * Reads into one reused buffer of size bytes and hands write the buffer and byte count of
         * each read until end of stream.
         */
        private inline fun InputStream.readChunks(size: Int, write: (ByteArray, Int) -> Unit) {
            val buffer = ByteArray(size)
            while (true) {
                val count = read(buffer)
                if (count == -1) return
                write(buffer, count)
            }
        }
    }
}
