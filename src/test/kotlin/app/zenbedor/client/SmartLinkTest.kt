/*
 * Walks the smart-link pages of the owner workspace, checking which buttons each page status
 * offers and what the server records. The public page is checked through the intent the app
 * starts, whose address must carry the link's server-side id and slug.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Publish and pause a listening page; its click report by store and dates. */
class SmartLinkTest : StandInTest() {
    @Test
    fun publishesOpensAndPausesAListeningPage() {
        // The index chooses another Manage listening page button; that page has no confirmed live
        // store, so publishing is not offered.
        dashboard().tap("Find a module").tap("Smart links").tap("Manage listening page", 2)
        assertTrue(shows("No confirmed live stores are available.") && !device.screen().contains("<Publish listening page>"))
        device.tap("Back to Smart Links").tap("Manage listening page")
        assertTrue(shows("midnight-sun · Draft") && shows("spotify") && !shows("apple_music"))
        assertFalse(device.screen().contains("<Open public page>"))
        device.tap("Publish listening page")
        assertTrue(shows("midnight-sun · Published"))
        device.tap("Open public page")
        val id = server.workspace(NORTHERN).rows("smart-links")[0].getString("id")
        // The single started intent must open the address built from the server address, the
        // stored row's id and the slug.
        assertEquals("${server.address}/listen/$id/midnight-sun", device.started.single().dataString)
        device.tap("Pause listening page")
        assertTrue(shows("midnight-sun · Paused") && !device.screen().contains("<Open public page>"))
    }

    @Test
    fun countsStoreClicksForTheChosenDates() {
        dashboard().tap("Find a module").tap("Smart link performance").tap("View click report")
            .type("From (YYYY-MM-DD)", "2026-11-01").type("To (YYYY-MM-DD)", "2026-11-30").tap("Apply dates")
        // Four clicks are 3 for spotify plus 1 for apple_music; no deezer line may appear for
        // these dates.
        assertTrue(shows("midnight-sun · 4 store clicks") && shows("spotify · 3") && shows("apple_music · 1") && !shows("deezer"))
        device.type("From (YYYY-MM-DD)", "2026/11/01").tap("Apply dates")
        assertTrue(shows("Enter dates as YYYY-MM-DD."))
    }
}
