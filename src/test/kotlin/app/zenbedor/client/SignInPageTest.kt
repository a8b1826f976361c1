/*
 * Checks the sign-in page's fields and buttons on launch, and that signing in with an empty server
 * address only brings the HTTPS prompt.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInPageTest : StandInTest() {
    @Test
    fun showsTheSignInPageAndAsksForAnHttpsAddress() {
        val screen = device.screen()
        for (part in listOf("Sign in", "field \"Server address\"", "field \"Email\"", "field \"Password\"", "<Sign in>",
            "<Accept workspace invitation>", "<Privacy, support and account deletion>")) {
            // Each part doubles as the failure message, so a failure names what is missing.
            assertTrue(part, screen.contains(part))
        }
        device.tap("Sign in")
        assertTrue(shows("Enter the HTTPS address of your server, without a page path."))
        assertEquals("Sign in", device.texts()[1])
    }
}
