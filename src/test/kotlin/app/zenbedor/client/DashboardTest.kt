/*
 * Reads the dashboard's visible texts, in which each card's value follows its label, and checks
 * the release count and the posted earnings line.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Test

/** The dashboard's cards show the workspace's figures. */
class DashboardTest : StandInTest() {
    @Test
    fun showsTheReleaseCountAndPostedEarnings() {
        val texts = dashboard().texts()
        assertEquals("3", texts[texts.indexOf("Music releases") + 1])
        assertEquals("Posted from 1 royalty statement(s): USD 1284.50", texts[texts.indexOf("Earnings") + 1])
    }
}
