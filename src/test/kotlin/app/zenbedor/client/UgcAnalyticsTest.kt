/*
 * Records a UGC observation on the owner workspace, corrects it, and imports two more from pasted
 * CSV. It then checks the report's totals and its source filter. The server's first ugc-analytics
 * row is read to confirm that the correction changed the stored count and status.
 */
package app.zenbedor.client

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The UGC report totals recorded, corrected and imported observations. */
class UgcAnalyticsTest : StandInTest() {
    /**
     * This is two days before today at run time, so the observation dates move with the clock.
     */
    private val day = LocalDate.now().minusDays(2).toString()

    @Test
    fun recordsCorrectsAndImportsObservationsThatTheReportTotals() {
        dashboard().tap("Find a module").tap("UGC analytics").tap("View UGC report")
        assertTrue(shows("No recorded observations for this range."))
        device.tap("Record observation").tap("Polar Night").choose("Provider source", "Meta Reels").choose("Metric", "Streams")
            .type("Observation date (YYYY-MM-DD UTC)", day).type("Count", "1200.5").type("Evidence reference", "meta-export-0412").tap("Save observation")
        assertTrue(shows("Enter the count as a whole number."))
        device.type("Count", "1200").tap("Save observation")
        assertTrue(shows("Meta reels · Streams · 1200 · fresh · $day"))
        device.tap("Back to observations").tap("Correct observation").type("Count", "1500").tap("Save observation")
        val row = server.workspace(NORTHERN).rows("ugc-analytics")[0]
        assertEquals(1500L, row.getLong("count"))
        assertEquals("corrected", row.getString("status"))
        device.tap("Record observation").tap("Polar Night").tap("Import provider CSV").type("Evidence reference", "shorts-report-11")
            .type("Paste CSV with the header date,metric,count", "date,metric,count\n$day,views,300\n${LocalDate.now().minusDays(3)},views,450")
            .tap("Import observations")
        assertTrue(shows("2 observations imported."))
        device.tap("View report")
        // The two imported rows, 300 and 450 views, are expected as one line totalling 750.
        assertTrue(shows("Youtube shorts · Views · 750 · fresh"))
        device.choose("Report source", "Meta Reels").tap("View report")
        // Filtered to Meta Reels, the corrected 1500 shows and the imported lines do not.
        assertTrue(shows("Meta reels · Streams · 1500") && !shows("Youtube shorts"))
    }
}
