/*
 * Walks an invitation from the inviting owner to the invited member. invite opens the
 * collaborators module, picks a release and invites one member. Tests then either sign out and
 * sign in as that member to accept, or stay as the inviter and revoke. Buttons appear in the
 * screen text as <label>, so the contains checks tell which actions each side is offered.
 */
package app.zenbedor.client

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Invite a member to a release; the member accepts and sees their share and earnings. */
class CollaborationTest : StandInTest() {
    private fun invite(release: String) = dashboard().tap("Find a module").tap("Collaborators").tap("Invite collaborator")
        .tap(release).tap("Invite Studio Producer")

    @Test
    fun theInvitedMemberAcceptsAndSeesTheirShareAndEarnings() {
        invite("Polar Night")
        assertTrue(shows("Polar Night · Studio Producer · Pending"))
        // The inviter is offered only Revoke, never Accept; the invitee is offered Decline and
        // Accept.
        assertTrue(device.screen().contains("<Revoke access>") && !device.screen().contains("<Accept invitation>"))
        device.tap("Open account menu").tap("Sign out")
        signIn("producer@example.com", "studio-time-2026").tap("Find a module").tap("Collaborators").tap("View collaboration")
        assertTrue(device.screen().contains("<Decline invitation>"))
        device.tap("Accept invitation")
        assertTrue(shows("Polar Night · Studio Producer · Accepted"))
        assertTrue(shows("Your effective royalty share · 25.00%"))
        assertTrue(shows("Posted earnings · USD 210.52"))
        assertFalse(device.screen().contains("<Accept invitation>"))
    }

    @Test
    fun withoutAnAgreedShareEarningsAreUnavailableAndTheInviterRevokes() {
        invite("Midnight Sun")
        // This release has no agreed share, so no earnings figure is shown for it.
        assertTrue(shows("Posted earnings are unavailable for this release."))
        device.tap("Revoke access")
        assertTrue(shows("Midnight Sun · Studio Producer · Revoked"))
        assertFalse(device.screen().contains("<Revoke access>"))
    }
}
