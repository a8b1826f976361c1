/*
 * Checks the profile from two accounts. The owner sees the workspace, role and rights and can save
 * a name, which the server stores. A guest who joins by invitation code has only the right to view
 * releases and is offered no name form.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The profile and its name edit, offered only with the right to edit. */
class ProfileTest : StandInTest() {
    @Test
    fun showsTheProfileAndSavesTheName() {
        dashboard().tap("Profile")
        for (text in listOf("artist@example.com", "Northern Lights Records · owner", "platform admin, edit own profile, review releases")) assertTrue(text, shows(text))
        // The saved values stay in the fields, and the last name reaches the account on the
        // server.
        device.type("First name", "Mirela").type("Last name", "Solberg").tap("Save name")
        assertTrue(device.screen().contains("field \"First name\": Mirela"))
        assertTrue(device.screen().contains("field \"Last name\": Solberg"))
        assertEquals("Solberg", server.account("artist@example.com").getString("last_name"))
    }

    @Test
    fun withoutTheRightTheNameIsNotEditable() {
        device.type("Server address", server.address).tap("Accept workspace invitation")
            .type("Invitation code", "JOIN-NORTH-7Q2K").type("New account password", "guest-pass-2026").tap("Join workspace")
        signIn("guest@example.com", "guest-pass-2026").tap("Profile")
        assertTrue(shows("view releases"))
        assertFalse(device.screen().contains("Save name"))
    }
}
