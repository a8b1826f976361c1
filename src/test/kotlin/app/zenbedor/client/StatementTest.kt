/*
 * Drives the analytics report and a full royalty statement cycle on the owner workspace. The cycle
 * imports a CSV, pages its rows, matches the unmatched row to a release, approves, posts, then
 * reads the dashboard total. Amounts are checked on screen and in the server's stored statement in
 * minor units. Rows are numbered by CSV line, so the first data row is row 2.
 */
package app.zenbedor.client

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The analytics report, and a royalty statement from CSV import to posted allocations. */
class StatementTest : StandInTest() {
    /**
     * Writes the fixed header and the given rows, with no trailing newline.
     */
    private fun csv(vararg lines: String) = File.createTempFile("statement", ".csv").apply {
        writeText("recording_reference,store_reference,territory,units,gross,deductions,net\n" + lines.joinToString("\n"))
    }

    @Test
    fun reportsReleasesByStatusReviewedTotalsAndYouTubeUpToYesterday() {
        dashboard().tap("Find a module").tap("Analytics").type("From (YYYY-MM-DD)", "2026-09-01").type("Through (YYYY-MM-DD)", "2026-12-31").tap("View report")
        for (line in listOf("Releases · Draft · 1", "Releases · Approved · 1", "Releases · Live · 1", "Reviewed statement net · USD 1284.50")) assertTrue(line, shows(line))
        device.tap("View YouTube estimated earnings")
        assertTrue(shows("YouTube estimate · USD 62.15"))
    }

    @Test
    fun importsMatchesReviewsAndPostsAStatement() {
        // The CSV has eleven matched rows plus one unknown reference. Row 3, for example, has 30
        // units, gross 3.50, deductions 0.50 and net 3.00.
        val rows = (1..11).map { "NLR-2026-002,SPOT-$it,IN,${it * 10},${it}.50,0.50,$it.00" } + "UNKNOWN-9,APPL-1,US,5,3.00,1.00,2.00"
        dashboard().tap("Find a module").tap("Royalty statements").tap("Import royalty statement").tap("Import statement")
        assertTrue(shows("Choose the statement CSV file."))
        device.type("Source code", "DSP").type("Statement reference", "2026-Q4").type("Currency", "USD")
            .type("Period start (YYYY-MM-DD)", "2026-10-01").type("Period end (YYYY-MM-DD)", "2026-12-31")
            .tap("Choose statement CSV").pick(csv(*rows.toTypedArray()).path)
        assertTrue(shows("Statement CSV selected"))
        device.tap("Import statement")
        // The statement needs resolution because of the unknown row; row 2 is the first data line,
        // with net 1.00.
        assertTrue(shows("DSP 2026-Q4 · Revision 1 · Needs resolution") && shows("2 · NLR-2026-002 · USD 1.00 · Matched"))
        device.tap("Next rows")
        assertTrue(shows("13 · UNKNOWN-9 · USD 2.00 · Unmatched") && device.texts().none { it.startsWith("2 · ") })
        device.tap("Match row 13").tap("Midnight Sun")
        assertTrue(shows("Ready for approval"))
        device.choose("Review decision", "Approve").type("Review note", "Checked against the DSP portal.").tap("Record review")
        assertTrue(shows("DSP 2026-Q4 · Revision 1 · Approved"))
        device.tap("Post royalty allocations").tap("Post")
        assertTrue(shows("Ledger posted"))
        val posted = server.workspace(NORTHERN).rows("royalty-statements")[0]
        // Nets 1.00 to 11.00 sum to 66.00; adding 2.00 for the matched unknown row gives 68.00, or
        // 6800 minor units.
        assertEquals(6800L, posted.getLong("total_minor"))
        device.tap("Home")
        // The dashboard sums posted statements per currency: the 1284.50 reported earlier plus
        // 68.00 gives 1352.50.
        assertTrue(shows("Posted from 2 royalty statement(s): USD 1352.50"))
    }

    @Test
    fun theCsvMustBeUtf8AndAtMost200000Bytes() {
        dashboard().tap("Find a module").tap("Royalty statements").tap("Import royalty statement")
            .type("Source code", "DSP").type("Statement reference", "big").type("Period start (YYYY-MM-DD)", "2026-10-01").type("Period end (YYYY-MM-DD)", "2026-12-31")
        val large = csv(*Array(5000) { "NLR-2026-002,SPOT-$it,IN,10,1.50,0.50,1.00" })
        // Guards that 5000 rows of about 40 bytes each really exceed the 200,000-byte limit.
        assertTrue(large.length() > 200_000)
        device.tap("Choose statement CSV").pick(large.path).tap("Import statement")
        assertTrue(shows("Choose a UTF-8 CSV up to 200 KB."))
        val malformed = File.createTempFile("latin1", ".csv").apply { writeBytes("recording_reference\nCaf\u00e9".toByteArray(Charsets.ISO_8859_1)) }
        device.tap("Choose statement CSV").pick(malformed.path).tap("Import statement")
        // In ISO-8859-1, é is one byte that is not valid UTF-8, and the decoder's error message
        // reads Input length = 1.
        assertTrue(shows("Input length = 1"))
        // Only the seeded statement remains, so neither rejected file made a record.
        assertEquals(1, server.workspace(NORTHERN).rows("royalty-statements").size)
    }
}
