/*
 * Exercises the module list and one module's records: the search filter, cursor paging, a
 * workspace without records, and record creation. When a record is created, its fee is converted
 * to the currency's minor units. buttons reads the indented button lines of the screen, and the
 * filter checks drop navigation buttons that begin with Open. The create helper fills every field
 * and saves, and the tests then read the server's rows to see what was stored.
 */
package app.zenbedor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Find a module, page its records, create a record with amounts in minor units. */
class ModulesTest : StandInTest() {
    private fun buttons() = device.screen().lines().filter { it.startsWith("  <") }.map { it.trim() }

    @Test
    fun listsModulesAndFiltersThemByNameAndSlug() {
        dashboard().tap("Find a module")
        // A planned module is listed but disabled.
        assertTrue(buttons().contains("<Tour planner · Planned> (disabled)"))
        assertTrue(buttons().contains("<Sync licenses>"))
        // The search ignores case and word order: "licenses SYNC" still finds Sync licenses.
        device.type("Find a module", "licenses SYNC")
        assertEquals(listOf("<Sync licenses>"), buttons().filter { !it.startsWith("<Open") })
        device.type("Find a module", "music release")
        assertEquals(listOf("<Music Release>"), buttons().filter { !it.startsWith("<Open") })
        assertTrue(!shows("No matching modules."))
        device.type("Find a module", "payroll")
        assertTrue(shows("No matching modules."))
    }

    @Test
    fun pagesRecordsWithTheServersCursor() {
        dashboard().tap("Find a module").tap("Sync licenses")
        // The first page ends at record 25. The cursor's next page holds 26 and 27 and offers no
        // further Next page.
        assertTrue(shows("Sync license 25") && !shows("Sync license 26"))
        device.tap("Next page")
        assertTrue(shows("Sync license 26") && shows("Sync license 27") && !shows("Sync license 25"))
        assertTrue(!device.screen().contains("<Next page>"))
        device.tap("First page")
        assertTrue(shows("Sync license 01"))
        device.tap("Open account menu").tap("Switch workspace").tap("Side Project · artist").tap("Find a module").tap("Royalty statements")
        assertTrue(shows("No records in this workspace."))
    }

    private fun create(currency: String, fee: String) =
        device.tap("Create record").type("Title", "Trailer $currency $fee").choose("Usage", "Advertising")
            .choose("Release id", "Polar Night").type("Start date (YYYY-MM-DD)", "2027-01-15")
            .type("Currency", currency).type("Fee", fee).tap("Save")

    @Test
    fun createsARecordWithTheAmountInMinorUnitsOfItsCurrency() {
        dashboard().tap("Find a module").tap("Sync licenses")
        create("JPY", "1500")
        assertEquals("Trailer JPY 1500", device.texts()[device.texts().indexOf("Create record") + 1])
        val rows = server.workspace("3f9c2a1e-8b7d-4c6e-9a5f-2e1d0c9b8a70").rows("sync-licenses")
        // JPY has no minor digits, so 1500 is stored as 1500. The usage and release choices are
        // stored as their value and id, not their labels.
        assertEquals(1500L, rows[0].getLong("fee_minor"))
        assertEquals("advertising", rows[0].getString("usage"))
        assertEquals("c1a2b3d4-e5f6-4a7b-8c9d-0e1f2a3b4c02", rows[0].getString("release_id"))
        create("KWD", "12.345")
        // The same list reference now has the newest record first. KWD has three minor digits, so
        // 12.345 becomes 12345.
        assertEquals(12345L, rows[0].getLong("fee_minor"))
        create("USD", "1.234")
        // USD allows two decimals, so 1.234 is refused, as are zero and a comma separator; none of
        // them adds a row.
        for (fee in listOf("1.234", "0", "12,50")) {
            device.type("Fee", fee).tap("Save")
            assertTrue(fee, shows("Enter a valid amount and complete every field."))
        }
        // The 27 listed records plus the two saved ones give 29.
        assertEquals(29, rows.size)
    }
}
