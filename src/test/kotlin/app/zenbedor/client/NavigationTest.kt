/*
 * Checks the two menus and the bottom bar. Each menu's entries appear in a fixed order in the
 * screen text. marked finds the bottom bar line, where the current page's tab is wrapped in
 * asterisks. Pages that are not bottom-bar tabs, such as the wallet, mark the Modules tab.
 */
package app.zenbedor.client

import org.junit.Assert.assertTrue
import org.junit.Test

/** The top-left menu, the account menu and the bottom bar, which marks the page's tab. */
class NavigationTest : StandInTest() {
    private fun marked(tab: String) = device.screen().lines().first { it.contains("bottom bar:") }.contains("*$tab*")

    @Test
    fun eachMenuReachesItsPagesAndTheBottomBarMarksThem() {
        dashboard().tap("Open navigation menu")
        assertTrue(device.screen().contains("=== menu\n  <Dashboard>\n  <Music releases>\n  <All modules>\n  <Wallet>\n"))
        device.tap("Music releases")
        assertTrue(shows("Music release") && marked("Releases"))
        device.tap("Open navigation menu").tap("Wallet")
        assertTrue(shows("Wallet") && marked("Modules"))
        device.tap("Open account menu")
        assertTrue(device.screen().contains("=== menu\n  <Switch workspace>\n  <Profile>\n  <Release review>\n" +
            "  <Privacy, support and account deletion>\n  <Accept workspace invitation>\n  <Sign out>\n"))
        device.tap("Profile")
        assertTrue(shows("artist@example.com") && marked("Profile"))
        device.tap("Modules")
        // The Modules page may show the search text or only its empty field, and either counts.
        assertTrue(shows("Find a module") || device.screen().contains("field \"Find a module\""))
        device.tap("Home")
        assertTrue(shows("Dashboard") && marked("Home"))
        device.tap("Open navigation menu").tap("All modules").tap("Releases")
        assertTrue(marked("Releases"))
    }
}
