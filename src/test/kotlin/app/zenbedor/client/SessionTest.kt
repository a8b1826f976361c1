package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign in, accept an invitation, choose or switch the workspace, sign out. */
class SessionTest : StandInTest() {
    @Test
    fun signsInAndOffersEachWorkspace() {
        signIn()
        // Filtering for the exact heading and comparing it with a one-item list checks that the
        // heading appears exactly once, not merely somewhere.
        assertEquals(listOf("Choose workspace"), device.texts().filter { it == "Choose workspace" })
        assertTrue(shows("Northern Lights Records · owner"))
        assertTrue(shows("Side Project · artist"))
    }

    @Test
    fun aWrongPasswordStaysOnTheSignInPageWithTheServersMessage() {
        // The server's login route answers 401 with this message when no account matches both the
        // email and the password.
        signIn(password = "not-the-password")
        assertTrue(shows("The email or password is incorrect."))
        assertTrue(device.screen().contains("<Sign in>"))
        // A plain http address must be refused with the prompt for an HTTPS address.
        device.type("Server address", "http://localhost:8443").tap("Sign in")
        assertTrue(shows("Enter the HTTPS address of your server, without a page path."))
    }

    @Test
    fun acceptsAnInvitationCodeWhileSignedOutThenSignsIn() {
        // No email is typed here: the server takes it from the invitation with this code and
        // creates that account with the new password, which must be at least 8 characters.
        device.type("Server address", server.address).tap("Accept workspace invitation")
            .type("Invitation code", "JOIN-NORTH-7Q2K").type("New account password", "guest-pass-2026").tap("Join workspace")
        assertTrue(shows("Invitation accepted. Sign in with your email and password."))
        signIn("guest@example.com", "guest-pass-2026")
        assertTrue(shows("Dashboard"))
    }

    @Test
    fun acceptsAPastedInvitationLink() {
        // The code is percent-encoded after invite= in the link's fragment. It must come out as
        // the code with a slash and a space, which is how the server check below reads it.
        device.type("Server address", server.address).tap("Accept workspace invitation")
            .type("Invitation code", "${server.address}/register.html#invite=JOIN%2FSIDE%204M8P")
            .type("New account password", "linked-pass-2026").tap("Join workspace")
        assertTrue(shows("Invitation accepted."))
        assertEquals("accepted", server.invitation("JOIN/SIDE 4M8P").getString("status"))
    }

    @Test
    fun aSignedInAccountWithoutWorkspaceAcceptsAndIsTakenToItsDashboard() {
        // This account holds no active membership, so the server's workspace list for it is empty.
        signIn("newcomer@example.com", "first-steps-2026")
        assertTrue(shows("Your account has no active workspace."))
        device.tap("Accept workspace invitation")
        // When signed in, the server accepts the invitation for the session's account, whose email
        // must match the invitation, so no password is asked.
        assertFalse(device.screen().contains("New account password"))
        device.type("Invitation code", "JOIN-SIDE-NEWC").tap("Join workspace")
        assertTrue(shows("Dashboard"))
        // The value right after the Music releases label is the release count; the joined
        // workspace is expected to show 1.
        assertEquals("1", device.texts()[device.texts().indexOf("Music releases") + 1])
    }

    @Test
    fun aSingleWorkspaceIsChosenByItself() {
        signIn("solo@example.com", "one-stage-2026")
        assertTrue(shows("Dashboard"))
    }

    @Test
    fun switchesWorkspaceFromTheAccountMenu() {
        dashboard()
        // The owner workspace is expected to show 3 releases, then 1 after switching, which shows
        // that the dashboard reloads for the new workspace.
        assertEquals("3", device.texts()[device.texts().indexOf("Music releases") + 1])
        device.tap("Open account menu").tap("Switch workspace").tap("Side Project · artist")
        assertEquals("1", device.texts()[device.texts().indexOf("Music releases") + 1])
    }

    @Test
    fun signsOutFromTheAccountMenuAndFromTheNoWorkspacePage() {
        // Sign-out makes the server drop the session's client, and sessions() counts only clients
        // that hold an account, so the count must return to 0.
        dashboard().tap("Open account menu").tap("Sign out")
        assertTrue(device.screen().contains("<Sign in>"))
        assertEquals(0, server.sessions())
        // Signing in again makes a new session; signing out from the no-workspace page must end
        // that session too.
        signIn("newcomer@example.com", "first-steps-2026").tap("Sign out")
        assertTrue(device.screen().contains("field \"Password\""))
        assertEquals(0, server.sessions())
    }
}
