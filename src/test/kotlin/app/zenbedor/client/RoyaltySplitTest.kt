/*
 * Builds royalty split proposals for one release. add opens the contributor picker, chooses a
 * member and enters their share in basis points. A proposal can be sent only with two or more
 * contributors whose points total 10000, and then each contributor accepts their own share.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A split proposal that every contributor accepts; its totals and points rules. */
class RoyaltySplitTest : StandInTest() {
    private fun add(member: String, points: String) = device.tap("Add contributor").tap(member).type("Basis points (5,000 equals 50%)", points).tap("Add share")

    @Test
    fun proposesASplitThatEachContributorAccepts() {
        dashboard().tap("Find a module").tap("Royalty splits").tap("New split proposal").tap("Midnight Sun")
            .type("Effective date (YYYY-MM-DD UTC)", "2027-01-01")
        // 6000 + 4000 = 10000, shown as 60.00% and 40.00%.
        add("Mira Sol", "6000")
        add("Studio Producer", "4000").tap("Send split proposal")
        assertTrue(shows("Midnight Sun · Version 1 · Proposed") && shows("Effective from 2027-01-01 UTC"))
        assertTrue(shows("Mira Sol · 60.00% · Awaiting response") && shows("Studio Producer · 40.00% · Awaiting response"))
        device.tap("Accept shares")
        assertTrue(shows("Mira Sol · 60.00% · Accepted"))
        device.tap("Open account menu").tap("Sign out")
        signIn("producer@example.com", "studio-time-2026").tap("Find a module").tap("Royalty splits").tap("View split proposal").tap("Accept shares")
        // After both contributors accept, the proposal stands at Version 3 and is Active.
        assertTrue(shows("Midnight Sun · Version 3 · Active") && shows("Studio Producer · 40.00% · Accepted"))
    }

    @Test
    fun sharesMustBeInRangeAndTotal10000FromTwoContributors() {
        dashboard().tap("Find a module").tap("Royalty splits").tap("New split proposal").tap("Midnight Sun")
            .type("Effective date (YYYY-MM-DD UTC)", "2027-01-01")
        device.tap("Add contributor").tap("Mira Sol")
        // Zero, 10001 and a non-number fall outside 1 to 10000, so each is refused and no share is
        // added.
        for (points in listOf("0", "10001", "half")) {
            device.type("Basis points (5,000 equals 50%)", points).tap("Add share")
            assertTrue(points, shows("Basis points must be from 1 to 10000."))
        }
        device.type("Basis points (5,000 equals 50%)", "10000").tap("Add share").tap("Send split proposal")
        assertTrue(shows("Add at least two contributors whose basis points total 10000."))
        device.tap("Remove contributor")
        add("Mira Sol", "6000")
        // 6000 + 3000 = 9000 is refused just like the single 10000 share, and the workspace still
        // holds one split row.
        add("Studio Producer", "3000").tap("Send split proposal")
        assertTrue(shows("Add at least two contributors whose basis points total 10000."))
        assertEquals(1, server.workspace(NORTHERN).rows("royalty-splits").size)
        // Index 2 picks the second Remove button, dropping the 3000 share so that 4000 brings the
        // total to 10000. The cancelled proposal then shows as Version 2.
        device.tap("Remove contributor", 2)
        add("Studio Producer", "4000").tap("Send split proposal").tap("Cancel proposal")
        assertTrue(shows("Midnight Sun · Version 2 · Cancelled"))
    }
}
