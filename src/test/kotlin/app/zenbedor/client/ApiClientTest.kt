/*
 * Checks ApiClient directly, without the screens, by comparing the IOException message each
 * refused call raises. Each test builds a client against the inherited test server. The server's
 * holdOperations flag is switched around calls so that a command first comes back pending. A
 * review package fetched first supplies the size and checksum that a download is then checked
 * against.
 */
package app.zenbedor.client

import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** ApiClient's own rules: redirects and foreign routes refused, pending operations, checked uploads and downloads. */
class ApiClientTest : StandInTest() {
    @Test
    fun refusesARedirectAndARouteOutsideTheApi() {
        val api = client()
        // The server answers this path with a redirect, and the client fails instead of following
        // it.
        assertEquals("The server redirected the API request. Check its HTTPS address.",
            assertThrows(IOException::class.java) { api.get("/api/v1/workspaces/") }.message)
        // Each route is refused: one lies outside the API prefix, one climbs out of it with "..",
        // and one carries a fragment.
        for (route in listOf("/status", "/api/v1/../admin", "/api/v1/x#y")) {
            assertEquals("Invalid server route.", assertThrows(IOException::class.java) { api.get(route) }.message)
        }
    }

    @Test
    fun aPendingOperationAsksForARetryThatReturnsTheSameOperation() {
        val api = client()
        val body = ApiClient.`object`("kind", "audio", "size_bytes", 10, "checksum_sha256", "a".repeat(64))
        // While the flag is set the server holds the operation, so the first command with key
        // "key-1" only reports it pending.
        server.holdOperations = true
        assertEquals("Operation is pending. Retry with the same details to check it.",
            assertThrows(IOException::class.java) { api.command("/api/v1/media/uploads", body, "key-1") }.message)
        server.holdOperations = false
        // Sending the same body and key after the hold is lifted completes the operation. The
        // repeat returns the same id and the server counts one upload, so the key identifies the
        // operation, not the call.
        val id = api.command("/api/v1/media/uploads", body, "key-1").getString("id")
        assertEquals(id, api.command("/api/v1/media/uploads", body, "key-1").getString("id"))
        assertEquals(1, server.uploadCount())
    }

    @Test
    fun aDownloadMustMatchItsSizeAndChecksum() {
        val api = client()
        val audio = wav(40_000)
        val release = "c1a2b3d4-e5f6-4a7b-8c9d-0e1f2a3b4c01"
        submitForReview(release, audio)
        val base = "/api/v1/music-release/review/$release"
        val described: JSONObject = api.get("$base/package").getJSONObject("assets").getJSONObject("audio")
        val size = described.getLong("byte_size")
        val checksum = described.getString("checksum")
        val target = File.createTempFile("download", ".bin")
        // Declaring one byte fewer than the package lists gives the size error. One byte more, or
        // a wrong checksum, gives the verification error. Only the listed size and checksum let
        // the bytes reach the target file.
        assertEquals("Original file size changed.",
            assertThrows(IOException::class.java) { api.downloadReviewAsset("$base/audio", target, size - 1, checksum) }.message)
        assertEquals("Original file failed verification.",
            assertThrows(IOException::class.java) { api.downloadReviewAsset("$base/audio", target, size + 1, checksum) }.message)
        assertEquals("Original file failed verification.",
            assertThrows(IOException::class.java) { api.downloadReviewAsset("$base/audio", target, size, "0".repeat(64)) }.message)
        api.downloadReviewAsset("$base/audio", target, size, checksum)
        assertArrayEquals(audio.readBytes(), target.readBytes())
    }
}
