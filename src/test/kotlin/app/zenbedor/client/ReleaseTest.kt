/*
 * Covers release submission. The upload screen loads the distribution terms first, checks the
 * picks and the rights box, and sends audio and artwork through ApiClient.upload in 16 KiB chunks
 * that server.chunkWrites counts. Other tests check that missing terms hide the submit button and
 * that a pick over 64 MiB starts no upload. They also check that a broken upload resumes with only
 * its missing chunks, and that store deliveries open only HTTPS pages.
 */
package app.zenbedor.client

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Submit a draft with chunked uploads, store delivery status, independent review. */
class ReleaseTest : StandInTest() {
    private val rights = "I own or control the rights to distribute this audio and artwork, and I accept the distribution terms."

    @Test
    fun submitsADraftWithItsFilesAndItEntersTheReviewQueue() {
        dashboard().tap("Open music releases").tap("Upload and submit")
        assertTrue(shows("Distribution terms 2026-1"))
        device.tap("Choose WAV or MP3 audio").pick(wav(50_000).path)
        assertTrue(shows("Audio selected · Artwork: JPEG needed"))
        device.tap("Choose JPEG artwork").pick(jpeg().path).tap("Upload and submit")
        assertTrue(shows("Choose the audio and the artwork, and confirm the rights."))
        device.tick(rights).tap("Upload and submit")
        assertEquals("pending_review", device.texts()[device.texts().indexOf("Aurora Lines") + 1])
        // About 50,000 bytes of audio need four 16 KiB chunks and the artwork at least one, hence
        // five or more writes.
        assertTrue(server.chunkWrites >= 5)
        device.tap("Open account menu").tap("Release review")
        assertTrue(device.screen().contains("<Aurora Lines>"))
    }

    @Test
    fun withoutTermsNothingCanBeSubmitted() {
        server.terms = null
        signIn("solo@example.com", "one-stage-2026").tap("Open music releases").tap("Upload and submit")
        assertTrue(shows("The distribution terms could not be loaded."))
        assertFalse(device.screen().contains("<Upload and submit>"))
    }

    @Test
    fun aPickedFileOver64MiBIsNotCopied() {
        // 64 × 1024 × 1024 + 1 = 67108865 bytes, one byte over the limit. setLength makes the file
        // that long without writing its contents.
        val large = File.createTempFile("large", ".wav").apply { RandomAccessFile(this, "rw").use { it.setLength(64L * 1024 * 1024 + 1) } }
        dashboard().tap("Open music releases").tap("Upload and submit").tap("Choose WAV or MP3 audio").pick(large.path)
            .tap("Choose JPEG artwork").pick(jpeg().path).tick(rights).tap("Upload and submit")
        assertTrue(shows("Choose a file of at most 64 MiB."))
        assertEquals(0, server.uploadCount())
        large.delete()
    }

    @Test
    fun aResumedUploadSendsOnlyTheMissingChunks() {
        val api = client()
        val audio = wav(100_000) // seven chunks of 16 KiB
        var sent = 0
        val interrupted = object : ApiClient.Progress {
            // The fourth progress update throws, so three chunks reach the server before the
            // failure.
            override fun update(message: String) { if (++sent > 3) throw IOException("connection lost") }
        }
        assertThrows(IOException::class.java) { api.upload(audio, "audio", interrupted) }
        assertEquals(3, server.chunkWrites)
        // The second call with the same file resumes the same upload. 100,000 / 16,384 rounds up
        // to seven chunks, so four more are written, and the server still counts one upload
        // holding the full bytes.
        val asset = api.upload(audio, "audio", quiet)
        assertEquals(7, server.chunkWrites)
        assertEquals(1, server.uploadCount())
        assertTrue(server.assets.getValue(asset).bytes.contentEquals(audio.readBytes()))
    }

    @Test
    fun listsStoreDeliveriesAndOpensOnlyHttpsStorePages() {
        dashboard().tap("Open music releases").tap("Store delivery status", 3)
        for (line in listOf("spotify · Live", "apple_music · Delivered", "deezer · Processing")) assertTrue(line, shows(line))
        // Three deliveries are listed but only one offers a store page button, and tapping it
        // starts a view intent for that HTTPS page.
        assertEquals(1, device.screen().lines().count { it.contains("<Open store page>") })
        device.tap("Open store page")
        assertEquals("https://open.spotify.com/album/4mIdnightSun", device.started.single().dataString)
    }
}
