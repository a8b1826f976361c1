/*
 * Part of the API server stand-in: module records with cursor paging, and the music-release
 * routes (terms, submit, store deliveries, independent review with its file downloads).
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import org.json.JSONArray
import org.json.JSONObject

/** A route argument that is a lowercase UUID. */
const val ID = "([0-9a-f-]{36})"

/** A page of rows after the cursor (the id of the page's first row), with the next page's cursor. */
fun page(rows: List<JSONObject>, query: Map<String, String>, limit: Int = (query["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 100)): JSONObject {
    val start = query["cursor"]?.let { cursor -> rows.indexOfFirst { it.optString("id") == cursor }.coerceAtLeast(0) } ?: 0
    val items = rows.drop(start).take(limit)
    val next = rows.getOrNull(start + limit)?.optString("id")
    return JSONObject().put("data", JSONArray(items)).put("next_cursor", next ?: JSONObject.NULL)
}

fun ApiServer.Call.permitted(vararg rights: String): Boolean {
    val granted = ws().member(user().getString("email"))?.optJSONArray("permissions").strings()
    return "platform_admin" in granted || rights.any { it in granted }
}

fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

fun ApiServer.Call.record(slug: String, index: Int = 1): JSONObject =
    ws().rows(slug).firstOrNull { it.optString("id") == arg(index) } ?: throw Failure(404, "Record not found.")

fun ApiServer.Call.checkVersion(row: JSONObject) {
    if (body.has("version") && body.optInt("version") != row.optInt("version")) throw Failure(409, "This record changed. Reload it and try again.")
}

fun JSONObject.bump(status: String): JSONObject = put("status", status).put("version", optInt("version") + 1)

/** Approved or live releases, offered where a job picks a release. */
fun ApiServer.Call.approvedReleases(): List<JSONObject> = ws().rows("music-release")
    .filter { it.optString("status") in listOf("approved", "live") }
    .map { JSONObject().put("id", it.getString("id")).put("name", it.optString("title")).put("title", it.optString("title")) }

fun ApiServer.Call.release(id: String): JSONObject =
    ws().rows("music-release").firstOrNull { it.optString("id") == id } ?: throw Failure(422, "Choose an approved release.")

/** The workspace's members that have an account, as {id, name, email}; a member without a name goes by the email. */
fun ApiServer.Call.memberAccounts(server: ApiServer): List<JSONObject> = ws().members.filter { it.getString("status") == "active" }
    .mapNotNull { member -> server.accountOrNull(member.getString("email")) }
    .map { JSONObject().put("id", it.getString("id")).put("name", "${it.optString("first_name")} ${it.optString("last_name")}".trim().ifEmpty { it.getString("email") }).put("email", it.getString("email")) }

fun now(): String = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString().replace("T", " ").removeSuffix("Z")

fun ApiServer.releaseRoutes() {
    route("GET", "music-release/terms") { call -> JSONObject().put("terms", terms ?: JSONObject.NULL) }
    route("POST", "music-release/records/$ID/submit") { call ->
        val release = call.record("music-release")
        call.checkVersion(release)
        if (release.optString("status") != "draft") throw Failure(409, "Only a draft release can be submitted.")
        if (call.body.optString("legal_version_id") != terms?.getString("id")) throw Failure(422, "Accept the current distribution terms.")
        if (!call.body.optBoolean("rights_confirmed")) throw Failure(422, "Confirm the distribution rights.")
        for (kind in listOf("audio", "artwork")) {
            val asset = assets[call.body.optString("${kind}_asset_id")]
            if (asset == null || asset.kind != kind) throw Failure(422, "Upload the $kind first.")
            release.put("${kind}_asset_id", asset.id)
        }
        release.bump("pending_review")
        JSONObject().put("id", release.getString("id")).put("status", release.getString("status"))
    }
    route("GET", "music-release/records/$ID/deliveries") { call ->
        JSONObject().put("data", call.record("music-release").optJSONArray("deliveries") ?: JSONArray())
    }
    route("GET", "music-release/review-queue") { call ->
        if (!call.permitted("review_releases")) throw Failure(403, "You may not review releases in this workspace.")
        JSONObject().put("data", JSONArray(call.ws().rows("music-release").filter { it.optString("status") == "pending_review" }))
    }
    fun ApiServer.Call.inReview(): JSONObject {
        if (!permitted("review_releases")) throw Failure(403, "You may not review releases in this workspace.")
        return record("music-release").takeIf { it.optString("status") == "pending_review" } ?: throw Failure(404, "This release is not waiting for review.")
    }
    route("GET", "music-release/review/$ID/package") { call ->
        val release = call.inReview()
        JSONObject().put("release", release).put("assets", JSONObject()
            .put("audio", assets.getValue(release.getString("audio_asset_id")).describe())
            .put("artwork", assets.getValue(release.getString("artwork_asset_id")).describe()))
    }
    route("GET", "music-release/review/$ID/(audio|artwork)") { call ->
        assets.getValue(call.inReview().getString("${call.arg(2)}_asset_id"))
    }
    route("POST", "music-release/review/$ID/decide") { call ->
        val release = call.inReview()
        val decision = call.body.optString("decision")
        if (decision !in listOf("approved", "rejected")) throw Failure(422, "Choose approve or reject.")
        if (call.body.optString("reason").isBlank()) throw Failure(422, "Give a reason for the decision.")
        release.bump(decision).put("review_reason", call.body.getString("reason"))
        // An approved release's original audio is kept in the workspace's master vault.
        if (decision == "approved") call.ws().rows("master-vault").add(0, assets.getValue(release.getString("audio_asset_id")).let { vaultRow(it, it.mime) }
            .put("name", release.optString("title") + " (original audio)"))
        JSONObject().put("id", release.getString("id")).put("status", decision)
    }
}
