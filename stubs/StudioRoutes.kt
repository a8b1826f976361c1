/*
 * Part of the API server stand-in: collaborations, promo video renders (the renderer itself is a
 * plain stand-in that packs its inputs), UGC observations, royalty split agreements and advanced
 * mastering requests.
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun ApiServer.Call.me(): String = user().getString("id")

fun ApiServer.Call.versioned(row: JSONObject): JSONObject = row.also { checkVersion(it) }

fun ApiServer.studioRoutes() {
    collaborationRoutes()
    promoRoutes()
    ugcRoutes()
    splitRoutes()
    masteringRoutes()
}

private fun ApiServer.collaborationRoutes() {
    route("GET", "collaborators/releases") { call -> page(call.approvedReleases(), call.query) }
    route("GET", "collaborators/members") { call -> page(call.memberAccounts(this).filter { it.getString("id") != call.me() }, call.query) }
    route("POST", "collaborators/invitations") { call ->
        val release = call.release(call.body.optString("release_id"))
        val member = call.memberAccounts(this).firstOrNull { it.getString("id") == call.body.optString("user_id") } ?: throw Failure(422, "Choose a workspace member.")
        val rows = call.ws().rows("collaborators")
        if (rows.any { it.getString("release_id") == release.getString("id") && it.getString("user_id") == member.getString("id") && it.getString("status") in listOf("pending", "accepted") })
            throw Failure(409, "This member is already invited to this release.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", "${release.optString("title")} · ${member.getString("name")}")
            .put("release_id", release.getString("id")).put("user_id", member.getString("id")).put("inviter_id", call.me())
            .put("status", "pending").put("version", 1).also { rows.add(0, it) }
    }
    fun ApiServer.Call.invitation() = record("collaborators")
    route("GET", "collaborators/invitations/$ID") { call ->
        val row = JSONObject(call.invitation().toString())
        val pending = row.getString("status") == "pending"
        row.put("can_respond", pending && row.getString("user_id") == call.me())
        row.put("can_revoke", row.getString("status") in listOf("pending", "accepted") && (row.getString("inviter_id") == call.me() || call.permitted("manage_collaborators")))
        // The agreement in effect today (UTC): the newest active or superseded one that has begun.
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        val share = call.ws().rows("royalty-splits").filter { it.getString("release_id") == row.getString("release_id") && it.getString("status") in listOf("active", "superseded") && it.getString("effective_from") <= today }
            .maxByOrNull { it.getString("effective_from") }?.getJSONArray("shares")?.objects()?.firstOrNull { it.getString("contributor_id") == call.me() }
        share?.let { row.put("own_split", JSONObject().put("basis_points", it.getInt("basis_points"))) }
        val allocations = call.ws().rows("royalty-statements").filter { it.optString("status") == "posted" }
            .flatMap { it.optJSONArray("allocations").objects() }.filter { it.getString("release_id") == row.getString("release_id") }
        if (share == null || allocations.isEmpty()) row.put("earnings_state", "allocations_unavailable")
        else row.put("earnings", JSONArray(allocations.groupBy { it.getString("currency") }.map { (currency, list) ->
            JSONObject().put("currency", currency).put("amount", ApiServer.money(list.sumOf { it.getLong("amount_minor") } * share.getInt("basis_points") / 10_000, exponent(currency)))
        }))
    }
    route("POST", "collaborators/invitations/$ID/(accept|decline|revoke)") { call ->
        val row = call.versioned(call.invitation())
        val action = call.arg(2)
        val allowed = if (action == "revoke") row.getString("inviter_id") == call.me() || call.permitted("manage_collaborators")
            else row.getString("user_id") == call.me() && row.getString("status") == "pending"
        if (!allowed) throw Failure(403, "You can't $action this invitation.")
        row.bump(mapOf("accept" to "accepted", "decline" to "declined", "revoke" to "revoked").getValue(action))
    }
}

/** The stand-in renderer: a queued render is done after renderSeconds, its output packing its inputs. */
private fun ApiServer.renderQueued(ws: ApiServer.Workspace) {
    for (row in ws.rows("promo-video-generator").filter { it.getString("status") == "queued" }) {
        if (System.currentTimeMillis() - row.getLong("queued_ms") < renderSeconds * 1000L) continue
        val header = "stand-in render ${row.getString("template")} ${row.getInt("duration_seconds")}s\n".toByteArray()
        val output = ApiServer.Asset(UUID.randomUUID().toString(), "video",
            header + assets.getValue(row.getString("artwork_asset_id")).bytes + assets.getValue(row.getString("audio_asset_id")).bytes)
        assets[output.id] = output
        row.put("status", "ready").put("output_asset_id", output.id).put("output_size", output.bytes.size).put("output_sha256", output.checksum)
    }
}

private fun ApiServer.promoRoutes() {
    route("GET", "promo-video-generator/records") { call ->
        val configured = call.ws().settings.optBoolean("render_worker")
        if (configured) renderQueued(call.ws())
        page(call.ws().rows("promo-video-generator").filter { it.getString("status") != "removed" }, call.query).put("configured", configured)
    }
    route("GET", "promo-video-generator/assets") { call -> page(workspaceAssets(call.ws()), call.query) }
    route("POST", "promo-video-generator/renders") { call ->
        if (!call.ws().settings.optBoolean("render_worker")) throw Failure(409, "Video rendering is not configured for this workspace.")
        val audio = workspaceAssets(call.ws()).firstOrNull { it.getString("id") == call.body.optString("audio_asset_id") && it.getString("kind") == "audio" }
        val artwork = workspaceAssets(call.ws()).firstOrNull { it.getString("id") == call.body.optString("artwork_asset_id") && it.getString("kind") == "artwork" }
        val seconds = call.body.optInt("duration_seconds")
        val template = call.body.optString("template")
        if (audio == null || artwork == null) throw Failure(422, "Choose an original audio file and artwork.")
        if (seconds !in 5..30 || template !in listOf("portrait", "square") || !call.body.optBoolean("rights_confirmed")) throw Failure(422, "Choose a layout and 5 to 30 seconds, and confirm the rights.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", "${audio.getString("name")} · $template · ${seconds}s")
            .put("status", "queued").put("version", 1).put("template", template).put("duration_seconds", seconds)
            .put("audio_asset_id", audio.getString("id")).put("artwork_asset_id", artwork.getString("id")).put("queued_ms", System.currentTimeMillis())
            .also { call.ws().rows("promo-video-generator").add(0, it) }
    }
    route("GET", "promo-video-generator/renders/$ID/file") { call ->
        assets[call.record("promo-video-generator").optString("output_asset_id")] ?: throw Failure(409, "This video is not ready.")
    }
    route("POST", "promo-video-generator/renders/$ID/(cancel|remove)") { call ->
        val row = call.versioned(call.record("promo-video-generator"))
        val cancel = call.arg(2) == "cancel"
        if (cancel != (row.getString("status") == "queued")) throw Failure(409, "This video can't be ${call.arg(2)}${if (cancel) "led" else "d"} now.")
        row.bump(if (cancel) "cancelled" else "removed")
    }
}

/** The originals a workspace holds: its vault files and its releases' uploads. */
fun ApiServer.workspaceAssets(ws: ApiServer.Workspace): List<JSONObject> {
    val vault = ws.rows("master-vault").map { it.getString("asset_id") to it.getString("name") }
    val releases = ws.rows("music-release").flatMap { release ->
        listOf("audio", "artwork").mapNotNull { kind -> release.optString("${kind}_asset_id").takeIf { it.isNotEmpty() }?.let { it to "${release.optString("title")} ($kind)" } }
    }
    return (vault + releases).distinctBy { it.first }.mapNotNull { (id, name) ->
        assets[id]?.let { JSONObject().put("id", id).put("name", name).put("kind", it.kind) }
    }
}

private val UGC_SOURCES = listOf("youtube_shorts", "meta_reels", "discovery_partner")
private val UGC_METRICS = listOf("views", "creations", "streams", "listeners")

private fun ApiServer.ugcRoutes() {
    fun ApiServer.Call.observe(release: JSONObject, source: String, metric: String, date: String, count: Long, reference: String): JSONObject {
        if (source !in UGC_SOURCES || metric !in UGC_METRICS) throw Failure(422, "Choose a listed source and metric.")
        val day = runCatching { LocalDate.parse(date) }.getOrNull()?.takeIf { !it.isAfter(LocalDate.now()) } ?: throw Failure(422, "Enter a past date as YYYY-MM-DD.")
        if (count < 0 || reference.isBlank()) throw Failure(422, "Enter a count of zero or more and an evidence reference.")
        val rows = ws().rows("ugc-analytics")
        val existing = rows.firstOrNull { it.getString("release_id") == release.getString("id") && it.getString("source") == source && it.getString("metric") == metric && it.getString("date") == "$day" }
        if (existing != null) {
            if (!body.has("version")) throw Failure(409, "This observation is recorded already; correct it instead.")
            return versioned(existing).bump("corrected").put("count", count).put("evidence_reference", reference)
        }
        return JSONObject().put("id", UUID.randomUUID().toString()).put("name", "${release.optString("title")} · ${source.replace('_', ' ')} $metric $day")
            .put("release_id", release.getString("id")).put("source", source).put("metric", metric).put("date", "$day")
            .put("count", count).put("evidence_reference", reference).put("status", "recorded").put("version", 1).also { rows.add(0, it) }
    }
    route("GET", "ugc-analytics/releases") { call -> page(call.approvedReleases(), call.query) }
    route("GET", "ugc-analytics/report") { call ->
        val to = call.query["to"]?.takeIf { it.isNotEmpty() } ?: LocalDate.now().toString()
        val from = call.query["from"]?.takeIf { it.isNotEmpty() } ?: LocalDate.parse(to).minusDays(29).toString()
        if (!from.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || !to.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || from > to) throw Failure(422, "Enter a date range as YYYY-MM-DD.")
        val source = call.query["source"] ?: "all"
        val rows = call.ws().rows("ugc-analytics").filter { it.getString("date") in from..to && (source == "all" || it.getString("source") == source) }
        JSONObject().put("from", from).put("to", to).put("source", source).put("can_import", call.permitted("manage_analytics"))
            .put("basis", "Totals of ${rows.size} recorded observation(s) from $from through $to (UTC).")
            .put("data", JSONArray(rows.groupBy { it.getString("source") to it.getString("metric") }.map { (key, list) ->
                val last = list.maxOf { it.getString("date") }
                JSONObject().put("source", key.first).put("metric", key.second).put("total", list.sumOf { it.getLong("count") }).put("last_observation", last)
                    .put("freshness", if (LocalDate.parse(last).isBefore(LocalDate.now().minusDays(7))) "stale" else "fresh")
            }))
    }
    route("POST", "ugc-analytics/observations") { call ->
        val count = call.body.opt("count") as? Number ?: throw Failure(422, "Enter the count as a whole number.")
        call.observe(call.release(call.body.optString("release_id")), call.body.optString("source"), call.body.optString("metric"),
            call.body.optString("date"), count.toLong(), call.body.optString("evidence_reference"))
    }
    route("POST", "ugc-analytics/imports") { call ->
        val release = call.release(call.body.optString("release_id"))
        val lines = call.body.optString("csv").lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull()?.lowercase() != "date,metric,count") throw Failure(422, "The CSV must start with the header date,metric,count.")
        // All lines or none: a refused line takes back the ones recorded before it.
        val rows = call.ws().rows("ugc-analytics")
        val kept = rows.size
        try {
            lines.drop(1).forEachIndexed { index, line ->
                val cells = line.split(",").map { it.trim() }
                val count = cells.getOrNull(2)?.toLongOrNull()
                if (cells.size != 3 || count == null) throw Failure(422, "Line ${index + 2} needs a date, a metric and a whole count.")
                call.observe(release, call.body.optString("source"), cells[1].lowercase(), cells[0], count, call.body.optString("evidence_reference"))
            }
        } catch (refused: Exception) {
            repeat(rows.size - kept) { rows.removeAt(0) }
            throw refused
        }
        JSONObject().put("count", lines.size - 1)
    }
}

private fun ApiServer.splitRoutes() {
    route("GET", "royalty-splits/releases") { call -> page(call.approvedReleases(), call.query) }
    route("GET", "royalty-splits/members") { call -> page(call.memberAccounts(this), call.query) }
    route("POST", "royalty-splits/agreements") { call ->
        val release = call.release(call.body.optString("release_id"))
        val members = call.memberAccounts(this)
        val shares = call.body.optJSONArray("shares").objects().map { share ->
            val member = members.firstOrNull { it.getString("id") == share.optString("contributor_id") } ?: throw Failure(422, "Each contributor must be a workspace member.")
            val points = share.optInt("basis_points")
            if (points !in 1..10_000) throw Failure(422, "Basis points must be from 1 to 10000.")
            JSONObject().put("contributor_id", member.getString("id")).put("name", member.getString("name")).put("basis_points", points)
                .put("accepted_at", JSONObject.NULL).put("declined_at", JSONObject.NULL)
        }
        if (shares.size < 2 || shares.distinctBy { it.getString("contributor_id") }.size != shares.size || shares.sumOf { it.getInt("basis_points") } != 10_000)
            throw Failure(422, "Add two or more different contributors whose shares total 10000 basis points.")
        val effective = call.body.optString("effective_from")
        if (runCatching { LocalDate.parse(effective) }.isFailure) throw Failure(422, "Enter the effective date as YYYY-MM-DD.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", release.optString("title")).put("release_id", release.getString("id"))
            .put("status", "proposed").put("version", 1).put("workflow_version", 1).put("effective_from", effective)
            .put("proposer_id", call.me()).put("shares", JSONArray(shares))
            .put("agreement_hash", ApiServer.sha256(JSONArray(shares).toString().toByteArray()))
            .also { call.ws().rows("royalty-splits").add(0, it) }
    }
    fun ApiServer.Call.mine(row: JSONObject) = row.getJSONArray("shares").objects().firstOrNull { it.getString("contributor_id") == me() }
    route("GET", "royalty-splits/agreements/$ID") { call ->
        val row = JSONObject(call.record("royalty-splits").toString())
        val proposed = row.getString("status") == "proposed"
        row.put("can_respond", proposed && call.mine(row)?.let { it.isNull("accepted_at") && it.isNull("declined_at") } == true)
            .put("can_cancel", proposed && row.getString("proposer_id") == call.me())
    }
    route("POST", "royalty-splits/agreements/$ID/(accept|decline|cancel)") { call ->
        val row = call.record("royalty-splits")
        if (call.body.optInt("workflow_version") != row.getInt("workflow_version") || call.body.optString("agreement_hash") != row.getString("agreement_hash"))
            throw Failure(409, "This agreement changed. Reload it and try again.")
        if (row.getString("status") != "proposed") throw Failure(409, "This agreement is no longer open.")
        val share = call.mine(row)
        when (call.arg(2)) {
            "cancel" -> if (row.getString("proposer_id") == call.me()) row.put("status", "cancelled") else throw Failure(403, "Only the proposer can cancel.")
            else -> {
                if (share == null || !share.isNull("accepted_at") || !share.isNull("declined_at")) throw Failure(403, "You have no open share in this agreement.")
                share.put(if (call.arg(2) == "accept") "accepted_at" else "declined_at", now())
                if (call.arg(2) == "decline") row.put("status", "declined")
                else if (row.getJSONArray("shares").objects().all { !it.isNull("accepted_at") }) {
                    call.ws().rows("royalty-splits").filter { it.getString("release_id") == row.getString("release_id") && it.getString("status") == "active" }.forEach { it.bump("superseded") }
                    row.put("status", "active")
                }
            }
        }
        row.put("workflow_version", row.getInt("workflow_version") + 1).put("version", row.getInt("version") + 1)
    }
}

private fun ApiServer.masteringRoutes() {
    fun describe(id: String) = assets.getValue(id).let { it.describe().put("detected_mime", it.mime) }
    fun ApiServer.Call.order() = record("advanced-mastering")
    route("POST", "advanced-mastering/requests") { call ->
        val source = assets[call.body.optString("source_asset_id")]?.takeIf { it.kind == "audio" } ?: throw Failure(422, "Upload the audio to master.")
        if (call.body.optString("brief").isBlank()) throw Failure(422, "Enter instructions for the engineer.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Mastering · ${call.body.getString("brief").take(40)}")
            .put("status", "requested").put("version", 1).put("revision", 0).put("brief", call.body.getString("brief"))
            .put("source_asset_id", source.id).put("requester_id", call.me()).put("outputs", JSONArray())
            .also { call.ws().rows("advanced-mastering").add(0, it) }
    }
    route("GET", "advanced-mastering/requests/$ID") { call ->
        val row = call.order()
        val engineer = call.permitted("master_audio")
        val requester = row.getString("requester_id") == call.me()
        val actions = when (row.getString("status")) {
            "requested" -> listOfNotNull("claim".takeIf { engineer }, "cancel".takeIf { requester })
            "in_progress", "revision_requested" -> listOfNotNull("deliver".takeIf { engineer })
            "delivered" -> listOfNotNull("accept".takeIf { requester }, "revision".takeIf { requester })
            else -> emptyList()
        }
        JSONObject(row.toString()).put("source", describe(row.getString("source_asset_id"))).put("actions", JSONArray(actions))
            .put("outputs", JSONArray(row.getJSONArray("outputs").objects().map { describe(it.getString("asset_id")).put("id", it.getString("id")).put("revision", it.getInt("revision")) }))
    }
    route("GET", "advanced-mastering/requests/$ID/source") { call -> assets.getValue(call.order().getString("source_asset_id")) }
    route("GET", "advanced-mastering/requests/$ID/outputs/$ID") { call ->
        val output = call.order().getJSONArray("outputs").objects().firstOrNull { it.getString("id") == call.arg(2) } ?: throw Failure(404, "Output not found.")
        assets.getValue(output.getString("asset_id"))
    }
    route("POST", "advanced-mastering/requests/$ID/(claim|deliver|revision|accept|cancel)") { call ->
        val row = call.versioned(call.order())
        val (from, to) = mapOf("claim" to ("requested" to "in_progress"), "deliver" to ("in_progress revision_requested" to "delivered"),
            "revision" to ("delivered" to "revision_requested"), "accept" to ("delivered" to "accepted"), "cancel" to ("requested" to "cancelled")).getValue(call.arg(2))
        if (row.getString("status") !in from.split(" ")) throw Failure(409, "This request can't take that step now.")
        if (call.arg(2) in listOf("claim", "deliver") && !call.permitted("master_audio")) throw Failure(403, "Only a mastering engineer can do that.")
        if (call.arg(2) in listOf("revision", "accept", "cancel") && row.getString("requester_id") != call.me()) throw Failure(403, "Only the requester can do that.")
        when (call.arg(2)) {
            "deliver" -> {
                val asset = assets[call.body.optString("asset_id")]?.takeIf { it.kind == "audio" } ?: throw Failure(422, "Upload the mastered audio.")
                row.put("revision", row.getInt("revision") + 1).getJSONArray("outputs")
                    .put(JSONObject().put("id", UUID.randomUUID().toString()).put("revision", row.getInt("revision")).put("asset_id", asset.id))
            }
            "revision" -> row.put("revision_note", call.body.optString("note").ifBlank { throw Failure(422, "Describe the changes you need.") })
        }
        row.bump(to)
    }
}
