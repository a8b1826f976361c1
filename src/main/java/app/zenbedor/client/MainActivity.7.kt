package app.zenbedor.client

import android.net.Uri
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import java.util.UUID
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private companion object {
        private const val MASTERING_AUDIO = 41
    }

    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var masteringAudio: Uri? = null
    private var videoMaster: Uri? = null

    // Validates the case form fields and sends them, uploading the chosen video first when the form asks for one.
    private fun caseFormSubmit(base: JSONObject, entries: Map<String, EditText>, types: Map<String, String>, checks: Map<String, CheckBox>, done: Consumer<JSONObject>, keys: MutableMap<String, String>, path: String) {
        val body: JSONObject
        try {
            // Works on a copy made through toString, so the caller's base object is never changed
            // by the fields put below.
            body = JSONObject(base.toString())
            for (key in entries.keys) {
                val value = value(entries[key])
                if (value.isEmpty()) throw IllegalArgumentException("Complete every field.")
                val type = types[key]
                // Basis and money fields go out as Long; a non-numeric entry throws
                // NumberFormatException, and the catch below shows its message as the status.
                if (type == "basis" || type == "money") body.put(key, value.toLong()) else body.put(key, value)
            }
            for (key in checks.keys) {
                if (!checks.getValue(key).isChecked) throw IllegalArgumentException("Confirm each required item.")
                body.put(key, true)
            }
        } catch (error: Exception) { status.text = error.message; return }
        val selected = videoMaster
        val needsVideo = types.containsKey("video_id")
        // Checked before the task starts, so no request begins without a chosen video.
        if (needsVideo && selected == null) { status.setText(R.string.video_master_required); return }
        task({
            if (needsVideo) {
                // The cached copy is deleted in finally, even when the upload or the command
                // fails.
                val input = cache(requireNotNull(selected)); try {
                    body.put("video_id", getApi().upload(input, "video", CaseFormUploadProgress(this)))
                } finally { input.delete() }
            }
            // The key is looked up by the body as finally sent, uploaded video_id included, so an
            // identical body reuses its key.
            getApi().command(path, body, keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() })
        }, done)
    }

    private fun splitReleasePage(cursor: String) { page("Choose approved release", true)
        task({ getApi().get("/api/v1/royalty-splits/releases" + cursorQuery(cursor)) }) { page1 ->
            val rows = page1.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No approved releases.", 16, false))
            rows.objects().forEach { release -> panel.addView(button(release.optString("name")) { splitProposal(release, "", linkedMapOf()) }) }
            val next = page1.optString("next_cursor", "")
            // Only a 36-character cursor of hex digits and dashes adds a next-page button; the
            // empty default ends paging.
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More releases") { splitReleasePage(next) })
            panel.addView(button("Back to agreements") { openModule("royalty-splits") })
        }
    }

    private fun splitProposal(release: JSONObject, date: String, shares: MutableMap<String, JSONObject>) { page("New split proposal", true)
        panel.addView(text(release.optString("name"), 18, true))
        val effective = input("Effective date (YYYY-MM-DD UTC)", date, InputType.TYPE_CLASS_TEXT)
        shares.values.forEach { share ->
            panel.addView(text("${share.optString("name")} · ${share.optInt("basis_points")} basis points", 15, false))
            panel.addView(button("Remove contributor") { shares.remove(share.optString("contributor_id")); splitProposal(release, value(effective), shares) })
        }
        // A proposal holds at most 10 contributors.
        if (shares.size < 10) panel.addView(button("Add contributor") { splitMemberPage(release, value(effective), shares, "") })
        // One idempotency key per distinct request body, so a resend reuses it.
        val keys = linkedMapOf<String, String>()
        panel.addView(button("Send split proposal") {
            val entries = JSONArray(); var total = 0
            shares.values.forEach { share ->
                val points = share.optInt("basis_points"); total += points
                entries.put(ApiClient.`object`("contributor_id", share.optString("contributor_id"), "basis_points", points))
            }
            // Needs at least two contributors and an exact total of 10000 basis points, e.g. 5000
            // + 3000 + 2000.
            if (shares.size < 2 || total != 10000) { status.setText(R.string.royalty_split_total_required); return@button }
            val body = ApiClient.`object`("release_id", release.optString("id"), "effective_from", value(effective), "shares", entries)
            // Editing shares or the date gives a new body and so a new key; resending the same
            // proposal reuses the old one.
            val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/royalty-splits/agreements", body, key) }) { created -> splitDetail(created.optString("id")) }
        })
    }

    private fun splitMemberPage(release: JSONObject, date: String, shares: MutableMap<String, JSONObject>, cursor: String) { page("Choose contributor", true)
        task({ getApi().get("/api/v1/royalty-splits/members" + cursorQuery(cursor)) }) { page1 ->
            page1.optJSONArray("data").objects().forEach { member ->
                val id = member.optString("id"); if (shares.containsKey(id)) return@forEach
                panel.addView(button(member.optString("name")) {
                    page("Set contributor share", true)
                    panel.addView(text(member.optString("name"), 16, true))
                    val points = input("Basis points (5,000 equals 50%)", "", InputType.TYPE_CLASS_NUMBER)
                    panel.addView(button("Add share") {
                        try {
                            // Out-of-range values share the non-numeric path, so both show the
                            // same range message.
                            val value = value(points).toInt(); if (value !in 1..10000) throw NumberFormatException()
                            shares[id] = ApiClient.`object`("contributor_id", id, "name", member.optString("name"), "basis_points", value)
                            splitProposal(release, date, shares)
                        } catch (_: NumberFormatException) { status.setText(R.string.royalty_split_points_range) }
                    })
                })
            }
            val next = page1.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More contributors") { splitMemberPage(release, date, shares, next) })
            panel.addView(button("Back to proposal") { splitProposal(release, date, shares) })
        }
    }

    private fun splitDetail(id: String) { page("Royalty split agreement", true)
        val route = "/api/v1/royalty-splits/agreements/$id"
        task({ getApi().get(route) }) { detail ->
            panel.addView(text("${detail.optString("name")} · Version ${detail.optInt("version")} · ${label(detail.optString("status"))}", 18, true))
            panel.addView(text("Effective from ${detail.optString("effective_from")} UTC", 15, false))
            detail.optJSONArray("shares").objects().forEach { share ->
                val percent = "%.2f%%".format(Locale.ROOT, share.optInt("basis_points") / 100.0)
                // Accepted is checked before declined, so a share with both timestamps shows as
                // accepted.
                val response = if (!share.isNull("accepted_at")) "Accepted" else if (!share.isNull("declined_at")) "Declined" else "Awaiting response"
                panel.addView(text("${share.optString("name")} · $percent · $response", 15, false))
            }
            listOf("accept", "decline", "cancel").forEach { action ->
                if (if (action == "cancel") !detail.optBoolean("can_cancel") else !detail.optBoolean("can_respond")) return@forEach
                // One key per action for each render of this page, so repeated taps reuse it until
                // the detail reloads.
                val key = UUID.randomUUID().toString()
                panel.addView(button(when(action){"accept"->"Accept shares"; "decline"->"Decline shares"; else->"Cancel proposal"}) {
                    // Sends workflow_version and agreement_hash as loaded, tying the action to the
                    // version shown.
                    task({ getApi().command("$route/$action", ApiClient.`object`("workflow_version", detail.optInt("workflow_version"), "agreement_hash", detail.optString("agreement_hash")), key) }) { splitDetail(id) }
                })
            }
            panel.addView(button("Back to agreements") { openModule("royalty-splits") })
        }
    }

    private fun masteringUpload(order: JSONObject?) {
        val create = order == null
        page(if(create)"Request mastering" else "Deliver master", true)
        // Clears any earlier choice, so audio picked for another order is never sent.
        masteringAudio = null
        val brief = if (create) input("Mastering instructions", "", InputType.TYPE_CLASS_TEXT) else null
        panel.addView(button("Choose audio") { picker(MASTERING_AUDIO, arrayOf("audio/*")) })
        // Keys live only as long as this page; opening it again starts a fresh map.
        val keys = mutableMapOf<String, String>()
        panel.addView(button(if(create)"Request mastering" else "Deliver master") {
            val selected = masteringAudio ?: return@button run { status.setText(R.string.mastering_audio_required) }
            val instructions = if (create) value(brief) else ""
            if (create && instructions.isEmpty()) return@button run { status.setText(R.string.mastering_instructions_required) }
            // When not creating, order is non-null, so the forced unwraps here and in the body
            // hold.
            val route = "/api/v1/advanced-mastering/requests" + if (create) "" else "/${order!!.optString("id")}/deliver"
            task({
                val input = cache(selected); try {
                    val asset = getApi().upload(input, "audio", MasteringUploadProgress(this))
                    val body = if (create) ApiClient.`object`("source_asset_id", asset, "brief", instructions) else ApiClient.`object`("version", order!!.getInt("version"), "asset_id", asset)
                    getApi().command(route, body, keys.computeIfAbsent(body.toString()){ UUID.randomUUID().toString() })
                } finally { input.delete() }
            }) { masteringDetail(it.optString("id")) }
        })
    }

}
