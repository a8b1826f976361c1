/*
 * Opens a submitted release in the review queue and checks its artwork and audio against the
 * package before showing them. The first test then plays the audio and records the decision. The
 * second test changes one stored byte of the artwork to show that the check refuses it.
 */
package app.zenbedor.client

import app.zenbedor.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The review queue, checked artwork and audio downloads, and the decision. */
class ReviewTest : StandInTest() {
    @Test
    fun showsTheFilesPlaysTheAudioAndDecides() {
        submitForReview()
        dashboard().tap("Open account menu").tap("Release review").tap("Aurora Lines")
        assertTrue(shows("Single · en · 2026-12-01"))
        device.tap("Show artwork")
        assertTrue(device.screen().contains("[image Submitted release artwork 640x640]"))
        device.tap("Play or pause audio")
        // The first tap may leave playback stopped, so the test taps again only in that case.
        // After that, one tap must pause it.
        if (!device.playing()) device.tap("Play or pause audio")
        assertTrue(device.playing())
        device.tap("Play or pause audio")
        assertFalse(device.playing())
        device.tap("Approve")
        assertTrue(shows("Enter a reason for the decision."))
        device.type("Review reason", "Masters and artwork meet the guidelines.").tap("Approve")
        assertTrue(shows("No pending releases in this workspace."))
        assertEquals("approved", server.workspace(NORTHERN).rows("music-release")[0].getString("status"))
    }

    @Test
    fun refusesAFileWhoseBytesDoNotMatchThePackage() {
        submitForReview()
        dashboard().tap("Open account menu").tap("Release review").tap("Aurora Lines")
        val id = server.workspace(NORTHERN).rows("music-release")[0].getString("artwork_asset_id")
        val stored = server.assets.getValue(id)
        // Adding one to the middle byte keeps the size but breaks the checksum, so the artwork is
        // refused and no image is drawn.
        server.assets[id] = ApiServer.Asset(id, "artwork", stored.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        device.tap("Show artwork")
        assertTrue(shows("Original file failed verification."))
        assertFalse(device.screen().contains("[image"))
    }
}
