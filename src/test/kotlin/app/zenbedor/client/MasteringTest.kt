/*
 * Follows one mastering request through both sides in a single signed-in session. The request is
 * validated for its file, then its instructions, and the source is downloaded back. A master is
 * then claimed and delivered, a revision is asked for, and a second delivery is accepted. Each
 * download is compared byte for byte with the file that was picked.
 */
package app.zenbedor.client

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Request mastering, claim and deliver it, download the output, ask a revision, accept. */
class MasteringTest : StandInTest() {
    @Test
    fun aRequestGoesFromSourceToAcceptedMaster() {
        val source = wav(30_000)
        val mastered = wav(36_000)
        dashboard().tap("Find a module").tap("Advanced mastering").tap("Request mastering").tap("Request mastering")
        assertTrue(shows("Choose the audio file to master."))
        device.tap("Choose audio").pick(source.path).tap("Request mastering")
        assertTrue(shows("Enter instructions for the mastering engineer."))
        device.type("Mastering instructions", "Loud but dynamic, -9 LUFS").tap("Request mastering")
        // The revision counter starts at 0 and rises by one with each delivered master. Requesting
        // changes leaves it unchanged, so the second delivery is revision 2.
        assertTrue(shows("Revision 0 · Requested") && shows("Loud but dynamic, -9 LUFS"))
        val folder = Files.createTempDirectory("mastering").toFile()
        device.tap("Download source").pick(File(folder, "source.wav").path)
        assertArrayEquals(source.readBytes(), File(folder, "source.wav").readBytes())
        device.tap("Claim request").tap("Deliver master").tap("Choose audio").pick(mastered.path).tap("Deliver master")
        assertTrue(shows("Revision 1 · Delivered"))
        device.tap("Download revision 1").pick(File(folder, "master.wav").path)
        assertArrayEquals(mastered.readBytes(), File(folder, "master.wav").readBytes())
        device.type("Requested changes", "Less bass in the chorus").tap("Request revision")
        assertTrue(shows("Revision 1 · Revision requested") && shows("Less bass in the chorus"))
        device.tap("Deliver master").tap("Choose audio").pick(wav(37_000).path).tap("Deliver master").tap("Accept master")
        assertTrue(shows("Revision 2 · Accepted"))
    }
}
