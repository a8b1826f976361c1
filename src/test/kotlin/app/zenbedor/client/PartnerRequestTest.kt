/*
 * Drives three partner request modules from request to recorded update: an artist channel request,
 * a video claim removal and a store takedown. Each form is first submitted incomplete to check its
 * message, then completed with its authority box ticked. Later status updates are refused until
 * they carry the note, evidence or reference the chosen status needs. Opened links are read from
 * device.started; the first test removes each one it checks, so a later check sees only new
 * intents.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Official Artist Channel, YouTube claim removal and store takedown requests. */
class PartnerRequestTest : StandInTest() {
    @Test
    fun requestsAnArtistChannelAndRecordsOperatorUpdates() {
        dashboard().tap("Find a module").tap("Official Artist Channel").tap("Request Official Artist Channel").tap("Mira Sol").tap("Midnight Sun")
            .type("YouTube channel ID or channel link", "UCm1raS0lOfficialChannel").type("Public YouTube release video link", "https://www.youtube.com/watch?v=mSun2026vid")
            .tap("Request OAC")
        // The authority box is still unticked, so the request is refused.
        assertTrue(shows("Enter the channel, a video link and confirm your authority."))
        device.tick("I am authorised to request an Official Artist Channel for this artist.").tap("Request OAC")
        assertTrue(shows("Mira Sol · Requested") && shows("Requested · Request sent"))
        device.tap("Open artist channel")
        // The channel page link is built from the channel ID typed into the form.
        assertEquals("https://www.youtube.com/channel/UCm1raS0lOfficialChannel", device.started.removeAt(0).dataString)
        device.tap("Supply evidence").tap("Polar Night").type("Public YouTube release video link", "https://www.youtube.com/watch?v=pNight26vid").tap("Save evidence")
        assertTrue(device.screen().contains("<Polar Night>"))
        // A status change without a note is refused. With one, the status, its history and the
        // handoff reservation all update.
        device.tap("Record operator update").choose("Next status", "In review").tap("Save OAC status")
        assertTrue(shows("Enter a note or evidence for this update."))
        device.type("Review note or partner decision evidence", "Channel ownership verified").tap("Save OAC status")
        assertTrue(shows("Mira Sol · In review") && shows("In review · Channel ownership verified") && shows("You reserved the handoff."))
    }

    @Test
    fun requestsAClaimRemovalAndReleasesTheClaimOnYouTube() {
        dashboard().tap("Find a module").tap("YouTube claim removal").tap("Request YouTube claim removal").tap("Polar Night")
            .type("YouTube video URL", "https://www.youtube.com/watch?v=mSun2026vid").tap("Request claim removal")
        assertTrue(shows("Enter the video URL and confirm your authority."))
        device.tick("I am authorised to dispute claims on this release.").tap("Request claim removal")
        assertTrue(shows("Polar Night · YouTube claim") && device.screen().contains("<Open YouTube video>"))
        // A Submitted status needs a partner reference, and a Rejected one that has a reference
        // still needs evidence.
        device.choose("Next status", "Submitted").tap("Save claim status")
        assertTrue(shows("Enter the partner reference for a submitted claim."))
        device.choose("Next status", "Rejected").type("Partner reference", "YT-1").tap("Save claim status")
        assertTrue(shows("Enter evidence for this status update."))
        // Checking the original claim shows its owner. Releasing the claim needs the claim id and
        // a ticked verification, after which the request shows as resolved.
        device.tap("Check original YouTube claim")
        assertTrue(shows("Claimed by your asset A8812004519931"))
        device.tap("Release this YouTube claim")
        assertTrue(shows("Enter the claim id and confirm the verification."))
        device.type("YouTube Content ID claim ID", "CLM-88213").tick("I verified this claim belongs to this release.").tap("Release this YouTube claim")
        assertTrue(shows("Resolved") && shows("YouTube Content ID") && shows("Claim CLM-88213 released"))
    }

    @Test
    fun requestsAStoreTakedownAndRecordsThePartnersUpdate() {
        dashboard().tap("Find a module").tap("Store takedown").tap("Request store removal").tap("Midnight Sun")
        // Only the stores offered for this release are listed as destinations, and all start
        // unticked.
        assertTrue(device.screen().contains("[ ] spotify") && device.screen().contains("[ ] apple_music") && !shows("deezer"))
        device.type("Reason", "Distribution agreement ended").tap("Request takedown")
        assertTrue(shows("Choose destinations, enter a reason and confirm your authority."))
        // A Sent partner update needs both a reference and evidence. Once one store is Sent, the
        // whole request moves to In progress.
        device.tick("spotify").tick("I am authorised to remove this release from these stores.").tap("Request takedown")
        assertTrue(shows("Midnight Sun · Requested") && shows("spotify · Requested"))
        device.tap("Record partner update").choose("Status", "Sent").type("Partner request reference", "SPT-5521").tap("Save update")
        assertTrue(shows("Enter evidence for this partner update."))
        device.type("Partner evidence or reason", "Ticket opened with the store").tap("Save update")
        assertTrue(shows("spotify · Sent") && shows("SPT-5521") && shows("Midnight Sun · In progress"))
    }
}
