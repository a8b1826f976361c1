/*
 * Covers the legal center, reachable from sign-in and from the account menu: its pages, its web
 * buttons and the in-app deletion request. The web buttons hand a page to the system through a
 * view intent built from the server address. device.started collects the intents the app starts,
 * so its contents show what was opened and an empty list shows a refusal.
 */
package app.zenbedor.client

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The legal center's pages, its open-web buttons and the signed-in deletion request. */
class LegalCenterTest : StandInTest() {
    @Test
    fun opensThePrivacyPageAndItsWebVersion() {
        device.type("Server address", server.address).tap("Privacy, support and account deletion")
        for (page in listOf("Privacy policy", "Account deletion", "Support")) assertTrue(device.screen().contains("<$page>"))
        device.tap("Privacy policy")
        assertTrue(shows("What the app stores"))
        device.tap("Open privacy policy on the web")
        assertEquals(Intent.ACTION_VIEW, device.started.single().action)
        assertEquals("${server.address}/privacy.html", device.started.single().dataString)
        device.tap("Back").tap("Back")
        // Going back twice returns to sign-in with the typed address still in its field.
        assertEquals(server.address, device.screen().lines().first { it.contains("Server address") }.substringAfter(": "))
    }

    @Test
    fun theWebButtonsNeedAServerAddress() {
        // An empty address, one with a path and one without HTTPS are each refused with the same
        // message and start no intent. Each round goes back twice so the next address is typed on
        // the sign-in page.
        for (address in listOf("", "https://localhost:8443/login", "http://localhost:8443")) {
            device.type("Server address", address).tap("Privacy, support and account deletion").tap("Support")
                .tap("Open the request form on the web")
            assertTrue(address, shows("Enter your server's HTTPS address on the sign-in page first."))
            assertTrue(device.started.isEmpty())
            device.tap("Back").tap("Back")
        }
    }

    @Test
    fun aSignedInAccountRequestsDeletionFromProfileAfterConfirming() {
        dashboard().tap("Profile").tap("Delete account")
        assertTrue(shows("What happens next"))
        device.tap("Request account deletion")
        // The request is sent only from the confirmation dialog. The reference shown is the id the
        // server stored on the account.
        assertTrue(device.screen().contains("=== dialog"))
        device.tap("Send request")
        val id = server.account("artist@example.com").getJSONObject("deletion_request").getString("id")
        assertTrue(shows("Deletion request received. Reference: $id"))
        device.tap("Open account menu").tap("Privacy, support and account deletion").tap("Account deletion")
            .tap("Open the request form on the web")
        assertEquals("${server.address}/account-deletion.php", device.started.single().dataString)
    }
}
