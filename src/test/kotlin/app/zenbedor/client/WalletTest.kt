/*
 * Checks wallet balances, top-up history and provider events, then paged withdrawals, cancelling
 * and reserving against the royalty earnings balance. The balance helper reads the server's
 * royalty_earnings wallet row in minor units. Each on-screen step is thus matched against stored
 * amounts.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Wallet balances, top-ups and provider events; withdrawals reserved from a balance. */
class WalletTest : StandInTest() {
    private fun balance() = server.workspace(NORTHERN).rows("wallet").first { it.getString("source") == "royalty_earnings" }.getLong("amount_minor")

    @Test
    fun checksAPendingTopUpAndPagesProviderEvents() {
        dashboard().tap("Open navigation menu").tap("Wallet")
        assertTrue(shows("INR 2500.00") && shows("INR 18432.50"))
        device.tap("Top-up history")
        assertTrue(shows("Razorpay · INR 1500.00 · Pending") && shows("PayU · INR 500.00 · Credited") && shows("Test payment verified"))
        device.tap("Check payment")
        assertTrue(shows("Razorpay · INR 1500.00 · Credited") && !device.screen().contains("<Check payment>"))
        device.tap("Back to wallet")
        // Crediting the 1500.00 top-up raises the 2500.00 wallet balance to 4000.00.
        assertTrue(shows("INR 4000.00"))
        device.tap("Provider payment events")
        assertTrue(shows("Razorpay · payment captured · INR 1500.00") && shows("pay_R7x2Lq81"))
        device.tap("Earlier events")
        // The earlier page holds only older events and offers no further page.
        assertTrue(shows("evt_1009") && shows("evt_1010") && !shows("pay_R7x2Lq81") && !device.screen().contains("<Earlier events>"))
        device.tap("Back to wallet").tap("Provider payment events")
        // Reopening the events page starts again from the newest events.
        assertTrue(shows("PayU · refund processed · 20000 USD minor units"))
    }

    @Test
    fun pagesCancelsAndReservesWithdrawals() {
        dashboard().tap("Find a module").tap("Withdrawals")
        // 26 withdrawal amounts are expected, 25 on the first page and 1 on the next.
        assertEquals(25, device.texts().count { it.startsWith("INR ") })
        device.tap("Next page")
        assertEquals(1, device.texts().count { it.startsWith("INR ") })
        device.tap("First page").tap("Cancel request").tap("Cancel withdrawal")
        assertTrue(shows("Royalty earnings · Cancelled"))
        assertEquals(1963250L, balance())
        device.tap("New request")
        assertTrue(device.screen().contains("(items: Wallet · INR 2500.00 · minimum 500.00 | Royalty earnings · INR 19632.50 · minimum 1000.00)"))
        assertTrue(device.screen().contains("(items: Bank account · 2026-10-02)"))
        device.choose("Balance source", "Royalty earnings · INR 19632.50 · minimum 1000.00").type("Amount", "12.345").tap("Reserve funds")
        // An amount of 12.345 is refused, and then 999.99 is refused for being under the 1000.00
        // minimum.
        assertTrue(shows("Enter a valid amount."))
        device.type("Amount", "999.99").tap("Reserve funds")
        assertTrue(shows("The amount is below the minimum withdrawal."))
        device.type("Amount", "1000.50").tap("Reserve funds")
        assertTrue(shows("INR 1000.50") && shows("Royalty earnings · Reserved"))
        // Reserving 1000.50 takes 100050 minor units from 1963250, leaving 1863200.
        assertEquals(1863200L, balance())
    }
}
