/*
 * Part of the API server stand-in: workspace users and invitations, smart links and their click
 * reports, Official Artist Channel requests, YouTube claim removals and store takedowns. YouTube's
 * Content ID and the store partners are plain stand-ins: their claims are seeded, their answers
 * recorded by an operator.
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val WATCH = Regex("https://www\\.youtube\\.com/watch\\?v=[A-Za-z0-9_-]{11}")
private val CHANNEL = Regex("(?:https://www\\.youtube\\.com/channel/)?(UC[A-Za-z0-9_-]{22})")

fun ApiServer.Call.operator() = permitted("operate_partners")

/** Moves a row to a next status that its flow allows, recording the step. */
fun ApiServer.Call.step(row: JSONObject, flow: Map<String, List<String>>, history: JSONObject) {
    val next = body.optString("status")
    if (!operator()) throw Failure(403, "Only a partner operator can record updates.")
    if (next !in flow[row.getString("status")].orEmpty()) throw Failure(409, "That status can't follow ${row.getString("status")}.")
    row.getJSONArray("history").put(history.put("status", next).put("created_at", now()))
    row.bump(next)
}

fun ApiServer.partnerRoutes() {
    userRoutes()
    linkRoutes()
    oacRoutes()
    claimRoutes()
    takedownRoutes()
}

private fun ApiServer.userRoutes() {
    route("GET", "users/records") { call ->
        val manage = call.permitted("manage_users")
        page(invitationsOf(call.ws().id).filter { it.optString("status", "pending") == "pending" }.map { invitation ->
            JSONObject(invitation.toString()).apply { remove("code") }.put("name", invitation.getString("email"))
                .put("can_share", manage).put("can_rotate", manage).put("can_revoke", manage)
        }, call.query)
    }
    fun ApiServer.Call.invitation(): JSONObject {
        if (!permitted("manage_users")) throw Failure(403, "You may not manage invitations.")
        return invitationsOf(ws().id).firstOrNull { it.getString("id") == arg(1) && it.optString("status", "pending") == "pending" } ?: throw Failure(404, "Invitation not found.")
    }
    route("GET", "users/invitations/$ID/share") { call -> JSONObject().put("code", call.invitation().getString("code")) }
    route("POST", "users/invitations/$ID/(rotate|revoke)") { call ->
        val invitation = call.versioned(call.invitation())
        if (call.arg(2) == "rotate") invitation.put("code", UUID.randomUUID().toString().replace("-", "").take(16).uppercase()).put("version", invitation.optInt("version") + 1)
        else invitation.bump("revoked")
        JSONObject().put("id", invitation.getString("id")).put("status", invitation.optString("status", "pending"))
    }
    route("GET", "users/members") { call ->
        page(call.ws().members.map { member ->
            val account = accountOrNull(member.getString("email"))
            JSONObject().put("id", member.getString("id")).put("email", member.getString("email")).put("role_key", member.getString("role_key"))
                .put("status", member.getString("status")).put("version", member.getInt("version"))
                .put("first_name", account?.optString("first_name").orEmpty()).put("last_name", account?.optString("last_name").orEmpty())
                .put("can_manage", call.permitted("manage_users") && member.getString("email") != call.user().getString("email"))
        }, call.query)
    }
    route("POST", "users/members/$ID/(suspend|restore)") { call ->
        val member = call.ws().members.firstOrNull { it.getString("id") == call.arg(1) } ?: throw Failure(404, "Member not found.")
        call.versioned(member)
        if (!call.permitted("manage_users") || member.getString("email") == call.user().getString("email")) throw Failure(403, "You may not change this member's access.")
        member.bump(if (call.arg(2) == "suspend") "suspended" else "active")
    }
}

private fun ApiServer.linkRoutes() {
    fun targets(call: ApiServer.Call, link: JSONObject) = call.ws().rows("music-release").firstOrNull { it.getString("id") == link.getString("release_id") }
        ?.optJSONArray("deliveries").objects().filter { it.optString("status") == "live" && it.optString("confirmed_store_url").startsWith("https://") }
        .map { JSONObject().put("store", it.getString("store_key")).put("url", it.getString("confirmed_store_url")) }
    route("GET", "smart-links/links/$ID/details") { call ->
        val link = call.record("smart-links")
        JSONObject(link.toString()).put("targets", JSONArray(targets(call, link))).put("public_path", "/listen/${link.getString("id")}/${link.getString("slug")}")
    }
    route("POST", "smart-links/links/$ID/(publish|pause)") { call ->
        val link = call.versioned(call.record("smart-links"))
        if (call.arg(2) == "publish" && targets(call, link).isEmpty()) throw Failure(409, "Publish needs at least one confirmed live store.")
        if (call.arg(2) == "pause" && link.getString("status") != "published") throw Failure(409, "Only a published page can be paused.")
        link.bump(if (call.arg(2) == "publish") "published" else "paused")
    }
    route("GET", "smart-link-performance/records") { call -> page(call.ws().rows("smart-links"), call.query) }
    route("GET", "smart-link-performance/reports/$ID") { call ->
        val link = call.record("smart-links")
        val (from, to) = call.range()
        val clicks = link.optJSONArray("clicks").objects().filter { it.getString("date") in from..to }
        JSONObject().put("slug", link.getString("slug")).put("from", from).put("to", to).put("total", clicks.size)
            .put("data", JSONArray(clicks.groupBy { it.getString("store") }.map { (store, list) -> JSONObject().put("store", store).put("clicks", list.size) }.sortedByDescending { it.getInt("clicks") }))
    }
}

private val OAC_FLOW = mapOf("requested" to listOf("in_review", "rejected"), "in_review" to listOf("submitted", "evidence_requested", "rejected"),
    "evidence_requested" to listOf("in_review", "rejected"), "submitted" to listOf("approved", "rejected", "uncertain"), "uncertain" to listOf("submitted", "rejected"))

private fun ApiServer.oacRoutes() {
    fun artists(call: ApiServer.Call) = call.ws().settings.optJSONArray("artists").objects()
    route("GET", "oac/artists") { call -> page(artists(call), call.query) }
    route("GET", "oac/artists/$ID/releases") { call ->
        val artist = artists(call).firstOrNull { it.getString("id") == call.arg(1) } ?: throw Failure(404, "Artist not found.")
        page(call.approvedReleases().filter { it.getString("id") in artist.optJSONArray("releases").strings() }, call.query)
    }
    fun ApiServer.Call.evidence(artist: JSONObject): JSONArray = JSONArray(body.optJSONArray("evidence").objects().map { item ->
        val release = release(item.optString("release_id"))
        if (release.getString("id") !in artist.optJSONArray("releases").strings() || !WATCH.matches(item.optString("youtube_url"))) throw Failure(422, "Link a public YouTube video (https://www.youtube.com/watch?v=…) of this artist's release.")
        JSONObject().put("release_id", release.getString("id")).put("title", release.optString("title")).put("youtube_url", item.getString("youtube_url"))
    }.ifEmpty { throw Failure(422, "Add a release video.") })
    route("POST", "oac/requests") { call ->
        val artist = artists(call).firstOrNull { it.getString("id") == call.body.optString("artist_id") } ?: throw Failure(422, "Choose an artist.")
        val channel = CHANNEL.matchEntire(call.body.optString("channel_id").trim())?.groupValues?.get(1) ?: throw Failure(422, "Enter a YouTube channel ID (UC…) or channel link.")
        if (!call.body.optBoolean("authority_confirmed")) throw Failure(422, "Confirm your authority for this artist.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", artist.getString("name")).put("artist_id", artist.getString("id"))
            .put("channel_url", "https://www.youtube.com/channel/$channel").put("evidence", call.evidence(artist)).put("status", "requested")
            .put("version", 1).put("requester_id", call.me()).put("provider_reference", JSONObject.NULL)
            .put("history", JSONArray().put(JSONObject().put("status", "requested").put("note", "Request sent").put("created_at", now())))
            .also { call.ws().rows("oac").add(0, it) }
    }
    route("GET", "oac/requests/$ID") { call ->
        val row = JSONObject(call.record("oac").toString())
        val status = row.getString("status")
        row.put("can_cancel", status in listOf("requested", "evidence_requested") && row.getString("requester_id") == call.me())
            .put("can_add_evidence", status in listOf("requested", "evidence_requested"))
            .put("next_statuses", JSONArray(if (call.operator()) OAC_FLOW[status].orEmpty() else emptyList<String>()))
            .put("can_submit_handoff", call.operator() && status == "in_review")
    }
    route("POST", "oac/requests/$ID/(cancel|evidence|status)") { call ->
        val row = call.versioned(call.record("oac"))
        when (call.arg(2)) {
            "cancel" -> {
                if (row.getString("status") !in listOf("requested", "evidence_requested")) throw Failure(409, "This request can no longer be cancelled.")
                row.getJSONArray("history").put(JSONObject().put("status", "cancelled").put("note", "Cancelled by the requester").put("created_at", now()))
                row.bump("cancelled")
            }
            "evidence" -> {
                val artist = call.ws().settings.optJSONArray("artists").objects().first { it.getString("id") == row.getString("artist_id") }
                call.evidence(artist).objects().forEach { row.getJSONArray("evidence").put(it) }
                row.getJSONArray("history").put(JSONObject().put("status", row.getString("status")).put("note", "Evidence added").put("created_at", now()))
                row.put("version", row.getInt("version") + 1)
            }
            else -> {
                if (call.body.optString("note").isBlank()) throw Failure(422, "Write a note for this update.")
                if (call.body.optString("status") == "submitted" && call.body.has("provider_reference")) row.put("provider_reference", call.body.getString("provider_reference"))
                call.step(row, OAC_FLOW, JSONObject().put("note", call.body.getString("note")))
            }
        }
        row
    }
}

private val CLAIM_FLOW = mapOf("requested" to listOf("submitted", "rejected"), "submitted" to listOf("resolved", "rejected"))

private fun ApiServer.claimRoutes() {
    route("GET", "claim-release/releases") { call -> page(call.approvedReleases(), call.query) }
    route("POST", "claim-release/requests") { call ->
        val release = call.release(call.body.optString("release_id"))
        if (!WATCH.matches(call.body.optString("url")) || !call.body.optBoolean("authority_confirmed")) throw Failure(422, "Enter a YouTube watch URL and confirm your authority.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("title", release.optString("title")).put("label", "YouTube claim")
            .put("release_id", release.getString("id")).put("url", call.body.getString("url")).put("status", "requested").put("version", 1)
            .put("partner_reference", JSONObject.NULL).put("history", JSONArray().put(JSONObject().put("status", "requested").put("created_at", now())))
            .also { call.ws().rows("claim-release").add(0, it) }
    }
    fun claimOf(call: ApiServer.Call, row: JSONObject) = call.ws().settings.optJSONArray("content_id_claims").objects()
        .firstOrNull { row.getString("url").endsWith("v=" + it.getString("video_id")) }
    route("GET", "claim-release/requests/$ID") { call ->
        val row = JSONObject(call.record("claim-release").toString())
        val open = row.getString("status") in CLAIM_FLOW.keys
        row.put("can_cancel", row.getString("status") == "requested").put("next_statuses", JSONArray(if (call.operator()) CLAIM_FLOW[row.getString("status")].orEmpty() else emptyList<String>()))
        if (open && call.ws().settings.has("content_id_claims")) row.put("youtube_action",
            if (row.optBoolean("checked") && claimOf(call, row) != null) JSONObject().put("action", "release").put("asset_id", claimOf(call, row)!!.getString("asset_id"))
            else JSONObject().put("action", "check"))
        row
    }
    route("POST", "claim-release/requests/$ID/youtube") { call ->
        // The stand-in for YouTube Content ID: the workspace's own claims are seeded.
        val row = call.versioned(call.record("claim-release"))
        val claim = claimOf(call, row)
        val history = row.getJSONArray("history")
        if (call.body.optString("action") == "check") {
            row.put("checked", true).put("version", row.getInt("version") + 1)
            history.put(JSONObject().put("status", "checked").put("created_at", now()).put("evidence", if (claim == null) "No claim from your assets on this video" else "Claimed by your asset ${claim.getString("asset_id")}"))
        } else {
            if (claim == null || !call.body.optBoolean("confirm") || call.body.optString("claim_id") != claim.getString("claim_id") || call.body.optString("asset_id") != claim.getString("asset_id"))
                throw Failure(422, "The claim ID does not match your asset's claim on this video.")
            // A released claim is gone from the workspace's claims.
            val claims = call.ws().settings.getJSONArray("content_id_claims")
            claims.remove(claims.objects().indexOf(claim))
            history.put(JSONObject().put("status", "resolved").put("created_at", now()).put("evidence", "Claim ${claim.getString("claim_id")} released"))
            row.put("execution_source", "youtube_content_id").bump("resolved")
        }
        row
    }
    route("POST", "claim-release/requests/$ID/(cancel|status)") { call ->
        val row = call.versioned(call.record("claim-release"))
        if (call.arg(2) == "cancel") {
            if (row.getString("status") != "requested") throw Failure(409, "This request can no longer be cancelled.")
            row.getJSONArray("history").put(JSONObject().put("status", "cancelled").put("created_at", now()))
            return@route row.bump("cancelled")
        }
        val submitted = call.body.optString("status") == "submitted"
        val detail = call.body.optString(if (submitted) "partner_reference" else "evidence")
        if (detail.isBlank()) throw Failure(422, if (submitted) "Enter the partner reference." else "Enter the evidence.")
        if (submitted) row.put("partner_reference", detail)
        call.step(row, CLAIM_FLOW, JSONObject().put("evidence", detail))
        row
    }
}

private val STORE_FLOW = mapOf("requested" to listOf("sent", "rejected"), "sent" to listOf("removed", "rejected"))

private fun ApiServer.takedownRoutes() {
    fun eligible(release: JSONObject) = release.optJSONArray("deliveries").objects().filter { it.optString("status") in listOf("live", "delivered") }
    route("GET", "takedown/releases") { call ->
        page(call.ws().rows("music-release").filter { it.optString("status") == "live" && eligible(it).isNotEmpty() }, call.query)
    }
    route("GET", "takedown/releases/$ID/destinations") { call ->
        JSONObject().put("data", JSONArray(eligible(call.release(call.arg(1))).map { JSONObject().put("id", it.getString("id")).put("store_key", it.getString("store_key")) }))
    }
    route("POST", "takedown/requests") { call ->
        val release = call.release(call.body.optString("release_id"))
        val chosen = call.body.optJSONArray("destinations").strings()
        val destinations = eligible(release).filter { it.getString("id") in chosen }
        if (destinations.isEmpty() || destinations.size != chosen.size || call.body.optString("reason").isBlank() || !call.body.optBoolean("authority_confirmed"))
            throw Failure(422, "Choose eligible stores, give a reason and confirm your authority.")
        JSONObject().put("id", UUID.randomUUID().toString()).put("title", release.optString("title")).put("name", release.optString("title"))
            .put("reason", call.body.getString("reason")).put("status", "requested").put("version", 1)
            .put("destinations", JSONArray(destinations.map { JSONObject().put("id", it.getString("id")).put("store_key", it.getString("store_key"))
                .put("status", "requested").put("version", 1).put("external_reference", JSONObject.NULL).put("history", JSONArray()) }))
            .also { call.ws().rows("takedown").add(0, it) }
    }
    route("GET", "takedown/requests/$ID") { call ->
        val row = JSONObject(call.record("takedown").toString())
        row.getJSONArray("destinations").objects().forEach { it.put("next_statuses", JSONArray(STORE_FLOW[it.getString("status")].orEmpty())) }
        row.put("can_manage", call.operator())
    }
    route("POST", "takedown/requests/$ID/destinations/([a-z0-9-]+)/status") { call ->
        val row = call.record("takedown")
        val destination = row.getJSONArray("destinations").objects().firstOrNull { it.getString("id") == call.arg(2) } ?: throw Failure(404, "Destination not found.")
        call.versioned(destination)
        if (call.body.optString("evidence").isBlank()) throw Failure(422, "Enter the partner's evidence or reason.")
        if (call.body.has("partner_reference")) destination.put("external_reference", call.body.getString("partner_reference"))
        call.step(destination, STORE_FLOW, JSONObject().put("evidence", call.body.getString("evidence")))
        // A removed store is removed from the release's deliveries too.
        if (destination.getString("status") == "removed") call.ws().rows("music-release").flatMap { it.optJSONArray("deliveries").objects() }
            .filter { it.getString("id") == destination.getString("id") }.forEach { it.put("status", "removed") }
        val states = row.getJSONArray("destinations").objects().map { it.getString("status") }
        row.bump(if (states.all { it in listOf("removed", "rejected") }) "completed" else "in_progress")
        destination
    }
}
