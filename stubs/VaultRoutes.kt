/*
 * Part of the API server stand-in: the master vault's originals, their download tickets and the
 * access grants that share them.
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject

fun vaultRow(asset: ApiServer.Asset, mime: String): JSONObject = JSONObject().put("id", UUID.randomUUID().toString())
    .put("name", asset.name).put("kind", asset.kind).put("detected_mime", mime).put("asset_id", asset.id)
    .put("status", "stored").put("can_share", true).put("grants", org.json.JSONArray())

fun ApiServer.vaultRoutes() {
    val tickets = mutableMapOf<String, JSONObject>()
    route("POST", "master-vault/downloads") { call ->
        val row = call.ws().rows("master-vault").firstOrNull { it.getString("id") == call.body.optString("asset_id") }
            ?: throw Failure(404, "This original is not in the vault.")
        val asset = assets.getValue(row.getString("asset_id"))
        val ticket = asset.describe().put("id", UUID.randomUUID().toString()).put("asset_id", asset.id)
            .put("workspace", call.ws().id).put("status", "active")
        tickets[ticket.getString("id")] = ticket
        ticket
    }
    fun ApiServer.Call.ticket() = tickets[arg(1)]?.takeIf { it.getString("workspace") == ws().id } ?: throw Failure(404, "Download ticket not found.")
    route("GET", "master-vault/downloads/$ID/file") { call ->
        val ticket = call.ticket()
        if (ticket.getString("status") != "active") throw Failure(410, "This download ticket was revoked.")
        assets.getValue(ticket.getString("asset_id"))
    }
    route("POST", "master-vault/downloads/$ID/revoke") { call -> call.ticket().put("status", "revoked") }
    route("GET", "master-vault/records/$ID/grants") { call -> page(call.record("master-vault").getJSONArray("grants").objects(), call.query) }
    route("POST", "master-vault/records/$ID/grants") { call ->
        val row = call.record("master-vault")
        val email = call.body.optString("recipient_email").trim().lowercase()
        val days = call.body.optInt("days")
        if (!call.body.optBoolean("confirm") || days !in listOf(1, 7, 30)) throw Failure(422, "Confirm the grant and choose 1, 7 or 30 days.")
        if (call.ws().member(email)?.getString("status") != "active") throw Failure(422, "Grant access to an active member of this workspace.")
        val grant = JSONObject().put("id", UUID.randomUUID().toString()).put("recipient_email", email).put("status", "active")
            .put("expires_at", Instant.now().plus(days.toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES).toString().replace("T", " ").removeSuffix("Z"))
        row.getJSONArray("grants").put(grant)
        grant
    }
    route("POST", "master-vault/records/$ID/grants/$ID/revoke") { call ->
        call.record("master-vault").getJSONArray("grants").objects().firstOrNull { it.getString("id") == call.arg(2) }
            ?.put("status", "revoked") ?: throw Failure(404, "Grant not found.")
    }
}
