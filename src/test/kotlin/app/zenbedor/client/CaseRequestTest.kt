/*
 * Drives the reviewed-case modules through the app's screens. A video release request has its form
 * checked step by step, is submitted with a master file, then downloaded and approved. An advance
 * recovery request sends its typed fields to the server as numbers and text. fillRecovery fills
 * the whole recovery form and ticks its confirmation but leaves the final tap to each test, so a
 * test can submit once or twice with identical values.
 */
package app.zenbedor.client

import android.text.InputType
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reviewed-case requests built from the module's form, with a video master or a recovery estimate. */
class CaseRequestTest : StandInTest() {
    /**
     * Bytes follow the pattern i mod 97, so the byte-for-byte comparison after download catches
     * reordering or truncation.
     */
    private val video = File.createTempFile("master", ".mp4").apply { writeBytes(ByteArray(70_000) { (it % 97).toByte() }) }

    @Test
    fun submitsAVideoRequestDownloadsItsMasterAndApprovesIt() {
        dashboard().tap("Find a module").tap("Vevo video release").tap("Submit request")
        assertTrue(shows("Send a music video for Vevo distribution."))
        device.tap("Midnight Sun").tap("Submit request")
        // Validation runs in a fixed order, and each tap reports only the first gap: empty fields,
        // then unticked confirmations, then the missing master file.
        assertTrue(shows("Complete every field."))
        device.type("Video title", "Midnight Sun (Official Video)").type("Premiere date (YYYY-MM-DD)", "2027-02-01")
            .type("Director and credits", "Directed by Ines Vale").tap("Submit request")
        assertTrue(shows("Confirm each required item."))
        device.tick("I control the rights to this video").tap("Submit request")
        assertTrue(shows("Choose the video master file."))
        device.tap("Choose MP4 video master").pick(video.path).tap("Submit request")
        // Before approval the partner line reads Unavailable; approval fills in the partner
        // operations name and shows the review note.
        assertTrue(shows("Midnight Sun · Submitted") && shows("Video title · Midnight Sun (Official Video)") && shows("Vevo partner · Unavailable"))
        val target = File(Files.createTempDirectory("case").toFile(), "video-master.mp4")
        device.tap("Download video master").pick(target.path)
        assertArrayEquals(video.readBytes(), target.readBytes())
        device.tap("Approve request").type("Review note", "Cut and credits check out.").tap("Approve request")
        assertTrue(shows("Midnight Sun · Approved") && shows("Vevo partner · Vevo partner operations") && shows("Review note · Cut and credits check out."))
    }

    private fun fillRecovery() = device.tap("Submit request").tap("Polar Night")
        .type("Advance paid in cents", "500000").type("Recoupment rate in basis points", "2500")
        .type("Recovery cap as a multiple of the advance", "1.5").type("Recovery starts (YYYY-MM-DD)", "2027-01-01")
        .type("Advance terms", "Recouped from streaming royalties.\nNo cross-collateralisation.")
        .tick("The artist signed the advance agreement")

    @Test
    fun sendsEachFieldTypeAndEstimatesTheRecovery() {
        dashboard().tap("Find a module").tap("Advance recovery")
        fillRecovery()
        // The terms field must accept several lines, because the typed terms contain a newline
        // that has to reach the server intact.
        assertTrue(device.field("Advance terms").editText!!.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
        device.tap("Submit request")
        val values = server.workspace(NORTHERN).rows("royalty-recovery")[0].getJSONObject("values")
        // Integer fields arrive at the server as Long values, not strings.
        assertEquals(500000L, values.get("advance_minor"))
        assertEquals(2500L, values.get("recoup_basis"))
        assertEquals("Recouped from streaming royalties.\nNo cross-collateralisation.", values.getString("terms"))
        device.type("Eligible royalty amount", "1000.00").type("Already recovered", "200").tap("Estimate recovery")
        // Worked example: the advance is 500000 cents, USD 5000.00, and 2500 basis points is 25%.
        // So 1000.00 eligible gives 250.00 recovered and 750.00 payable. The cap is 1.5 × 5000.00
        // = 7500.00; less the 200 already recovered and this 250, that leaves 7050.00.
        assertTrue(shows("Estimated recovery: USD 250.00. Payable after recovery: 750.00. Remaining cap: 7050.00."))
    }

    @Test
    fun aRetriedIdenticalFormReusesItsKeySoOneRequestIsMade() {
        dashboard().tap("Find a module").tap("Advance recovery")
        server.holdOperations = true
        // The held server leaves the first submit pending. The second tap with unchanged values
        // reuses the form's key, so the server ends with one row rather than two.
        fillRecovery().tap("Submit request")
        assertTrue(shows("Operation is pending. Retry with the same details to check it."))
        server.holdOperations = false
        device.tap("Submit request")
        assertTrue(shows("Polar Night · Submitted"))
        assertEquals(1, server.workspace(NORTHERN).rows("royalty-recovery").size)
    }
}
