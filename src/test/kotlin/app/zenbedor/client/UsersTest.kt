/*
 * Manages the owner workspace's users page: invitations are shared through the system share sheet,
 * rotated and revoked, and members are suspended and restored. Each change sits behind a confirm
 * dialog. Shared links are read from the intents the app starts and then used on the signed-out
 * join page.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Share, rotate and revoke invitations; suspend and restore members, each confirmed. */
class UsersTest : StandInTest() {
    private fun sharedCode(): String {
        device.tap("Share invitation")
        // The share starts a chooser whose wrapped intent carries the link as its text.
        // removeAt(0) consumes that intent so the next call reads the next share.
        val text = device.started.removeAt(0).getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
            .getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("${server.address}/register.html#invite="))
        return text
    }

    @Test
    fun aRotatedSharedLinkAcceptsAndARevokedInvitationGoes() {
        dashboard().tap("Find a module").tap("Users")
        assertTrue(shows("guest@example.com") && shows("Artist · Expires"))
        val first = sharedCode()
        device.tap("New invitation link")
        assertTrue(device.screen().contains("=== dialog"))
        device.tap("Confirm")
        val link = sharedCode()
        assertTrue(link != first)
        device.tap("Open account menu").tap("Sign out").type("Server address", server.address).tap("Accept workspace invitation")
            .type("Invitation code", first).type("New account password", "guest-pass-2026").tap("Join workspace")
        // After rotation, the first link's code no longer finds a pending invitation.
        assertTrue(shows("This invitation is not valid or has already been used."))
        device.type("Invitation code", link).type("New account password", "guest-pass-2026").tap("Join workspace")
        assertTrue(shows("Invitation accepted."))
    }

    @Test
    fun revokesAnInvitationAndSuspendsThenRestoresAMember() {
        // Keep current status dismisses the dialog without revoking, so the invitation stays
        // listed.
        dashboard().tap("Find a module").tap("Users").tap("Revoke invitation").tap("Keep current status")
        assertTrue(shows("guest@example.com"))
        device.tap("Revoke invitation").tap("Confirm")
        assertTrue(shows("No records in this workspace."))
        device.tap("Workspace members")
        assertTrue(shows("producer@example.com · Producer · Active"))
        // The index picks one of the Suspend access buttons; the checks below show it is the
        // producer's.
        device.tap("Suspend access", 2).tap("Confirm")
        assertTrue(shows("producer@example.com · Producer · Suspended"))
        assertEquals("suspended", server.workspace(NORTHERN).member("producer@example.com")!!.getString("status"))
        device.tap("Restore access").tap("Confirm")
        assertTrue(shows("producer@example.com · Producer · Active"))
    }
}
