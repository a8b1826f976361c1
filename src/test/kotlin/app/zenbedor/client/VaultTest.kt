/*
 * Tests the master vault on the owner workspace against the seeded original file. A download saved
 * to a picked path must match the seed's bytes exactly, and a grant is stored with its expiry and
 * status. The expected bytes are decoded from the first file of the first seeded workspace, which
 * the server loads as a vault asset.
 */
package app.zenbedor.client

import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Verified downloads of the vault's originals, and the grants that share them. */
class VaultTest : StandInTest() {
    private val original: ByteArray = JSONObject(File("stubs/seed.json").readText()).getJSONArray("workspaces")
        .getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("base64").let { Base64.getDecoder().decode(it) }

    private fun openVault() = dashboard().tap("Find a module").tap("Master vault")

    @Test
    fun savesAVerifiedOriginalThenRevokesItsTicket() {
        // A temp file is deleted and remade as a directory, giving a unique folder in which the
        // target does not yet exist.
        val target = File(File.createTempFile("saved", ".d").apply { delete(); mkdirs() }, "original.wav")
        openVault().tap("Download original").pick(target.path)
        assertTrue(shows("The file was verified and saved."))
        assertArrayEquals(original, target.readBytes())
        device.tap("Revoke vault ticket")
        assertTrue(shows("Midnight Sun (original audio)"))
    }

    @Test
    fun nothingIsSavedWhenTheWorkspaceChangedBeforeTheDestination() {
        val target = File(File.createTempFile("saved", ".d").apply { delete(); mkdirs() }, "original.wav")
        // The workspace changes while the destination is still being chosen, so picking afterwards
        // must save nothing.
        openVault().tap("Download original").tap("Open account menu").tap("Switch workspace").tap("Side Project · artist")
        device.pick(target.path)
        assertFalse(target.exists())
        assertFalse(shows("The file was verified and saved."))
    }

    @Test
    fun grantsAccessForChosenDaysOnlyWhenConfirmedAndRevokesIt() {
        openVault().tap("Manage access")
        assertTrue(shows("No access grants."))
        device.type("Workspace member email", "engineer@example.com").choose("Access duration", "7 days").tap("Grant access")
        assertTrue(shows("Enter an email, choose how long access lasts and confirm."))
        device.tick("I confirm this person may download the original file.").tap("Grant access")
        assertTrue(shows("engineer@example.com · Active"))
        val grant = server.workspace(NORTHERN).rows("master-vault")[0].getJSONArray("grants").getJSONObject(0)
        // The expiry is compared in UTC with today plus the chosen 7 days.
        assertTrue(grant.getString("expires_at").startsWith(java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(7).toString()))
        device.tap("Revoke access")
        assertTrue(shows("engineer@example.com · Revoked"))
        // The grant read before revoking must show the new status, so revoking changes that same
        // stored object.
        assertEquals("revoked", grant.getString("status"))
    }
}
