/*
 * Drives the promo video module, where a video is queued from a release's original audio and
 * artwork. server.renderSeconds sets how long the server takes to render: 0 makes a video ready at
 * the next refresh, and 3600 keeps it queued so it can be cancelled. queue fills every field
 * except the rights box, leaving the tick and the final tap to each test.
 */
package app.zenbedor.client

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Queue a promo video from two originals, download it when ready, cancel or remove. */
class PromoVideoTest : StandInTest() {
    private fun queue(seconds: String) = device.tap("Queue promo video").tap("Midnight Sun (original audio)")
        .tap("Midnight Sun (original artwork)").choose("Video layout", "Square").type("Duration in seconds", seconds)

    @Test
    fun queuesDownloadsAndRemovesAVideo() {
        server.renderSeconds = 0
        dashboard().tap("Find a module").tap("Promo video generator")
        // 45 seconds is outside the 5 to 30 range, so the request is refused even with the rights
        // box ticked.
        queue("45").tick("I have the rights to use this audio and artwork in a promotional video.").tap("Queue promo video")
        assertTrue(shows("Choose a duration of 5 to 30 seconds and confirm the rights."))
        device.type("Duration in seconds", "20").tap("Queue promo video")
        assertTrue(shows("Midnight Sun (original audio) · square · 20s"))
        val target = File(java.nio.file.Files.createTempDirectory("promo").toFile(), "promo.mp4")
        device.tap("Refresh render status").tap("Download video").pick(target.path)
        assertTrue(shows("The file was verified and saved."))
        val row = server.workspace(NORTHERN).rows("promo-video-generator")[0]
        // The download must equal the asset the server stored as the row's output.
        assertArrayEquals(server.assets.getValue(row.getString("output_asset_id")).bytes, target.readBytes())
        device.tap("Remove video")
        assertTrue(shows("No records in this workspace."))
    }

    @Test
    fun aQueuedVideoIsCancelledAndBadDurationsAreRefused() {
        server.renderSeconds = 3600
        dashboard().tap("Find a module").tap("Promo video generator")
        queue("abc").tap("Queue promo video")
        // Text that is not a whole number gets its own message. The next try, 10, is in range, but
        // the rights box is still unticked.
        assertTrue(shows("Enter the duration as a whole number of seconds from 5 to 30."))
        device.type("Duration in seconds", "10").tap("Queue promo video")
        assertTrue(shows("Choose a duration of 5 to 30 seconds and confirm the rights."))
        device.tick("I have the rights to use this audio and artwork in a promotional video.").tap("Queue promo video").tap("Cancel queued video")
        assertEquals("cancelled", server.workspace(NORTHERN).rows("promo-video-generator")[0].getString("status"))
        assertTrue(device.screen().contains("<Remove video>"))
    }

    @Test
    fun saysSoWhenTheWorkerIsNotConfigured() {
        signIn("solo@example.com", "one-stage-2026").tap("Find a module").tap("Promo video generator")
        // This account's workspace has no render worker, so the module says so instead of offering
        // a form.
        assertTrue(shows("Video rendering is unavailable until the host configures its worker."))
    }
}
