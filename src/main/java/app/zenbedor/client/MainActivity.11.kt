package app.zenbedor.client

import android.content.Intent
import android.net.Uri
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_VARIATION_URI
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView

    private companion object

    // Drop-down field that remembers which of its items is selected; starts on the first item.
    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>
    ) {
        /**
         * Stays -1 only when items is empty, because init selects index 0 whenever one exists.
         */
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            select(0)
        }

        fun select(index: Int) {
            // Out-of-range indexes are ignored, so an empty list keeps -1 and a bad click leaves
            // the choice unchanged.
            if (index !in items.indices) return
            selectedIndex = index
            field.setText(items[index], false)
        }
    }

    private fun oacDetail(id: String) {
        page("OAC request details", true)
        val route = "/api/v1/oac/requests/$id"
        task({ getApi().get(route) }) { request ->
            panel.addView(text("${request.optString("name")} · ${label(request.optString("status"))}", 18, true))
            // isNull is true both for a missing key and for JSON null, so the text "null" is never
            // shown.
            if (!request.isNull("provider_reference")) panel.addView(text(request.optString("provider_reference"), 15, false))
            if (request.optBoolean("can_submit_handoff"))
                panel.addView(
                    text(
                        "You reserved the handoff. Check for an existing partner case before submitting. " +
                            "Record its reference, or mark Uncertain if the result is unknown.", 15, false
                    )
                )
            oacYouTubeLink("Open artist channel", request.optString("channel_url"))
            request.optJSONArray("evidence").objects().forEach {
                oacYouTubeLink(it.optString("title"), it.optString("youtube_url"))
            }
            panel.addView(text("Status history", 17, true))
            request.optJSONArray("history").objects().forEach {
                panel.addView(text("${label(it.optString("status"))} · ${it.optString("note")}", 14, false))
            }
            if (request.optBoolean("can_cancel"))
                addVersionedCommand("Cancel OAC request", "$route/cancel", request) {
                    // After cancelling, the detail page is loaded again to show the new state.
                    oacDetail(id)
                }
            if (request.optBoolean("can_add_evidence"))
                panel.addView(
                    button("Supply evidence") {
                        oacReleases(
                            ApiClient.`object`(
                                "id",
                                request.optString("artist_id"),
                                "name",
                                request.optString("name")
                            ),
                            "",
                            request
                        )
                    }
                )
            val next = request.optJSONArray("next_statuses")
            // The button appears only when there is at least one next status, so the status list
            // always has an item to select.
            if (next != null && next.length() > 0)
                panel.addView(button("Record operator update") { oacUpdate(request, next) })
            panel.addView(button("Back to OAC requests") { openModule("oac") })
        }
    }

    private fun oacYouTubeLink(title: String, link: String) {
        // matches() needs the whole string to fit, so only a bare channel URL (UC plus 22
        // characters) or a watch URL (11-character id) gets a button. Anything else is skipped
        // without a message.
        if (Regex(
                """https://www\.youtube\.com/(channel/UC[A-Za-z0-9_-]{22}|watch\?v=[A-Za-z0-9_-]{11})"""
            ).matches(link)
        ) panel.addView(button(title) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) })
    }

    private fun oacUpdate(request: JSONObject, next: JSONArray) {
        page("Record OAC status", true)
        val choice = choices("Next status", ArrayList<String>().apply {
            for (index in 0 until next.length()) add(label(next.optString(index)))
        })
        val reference = input("Partner reference (first handoff)", "", TYPE_CLASS_TEXT)
        val note = input("Review note or partner decision evidence", "", TYPE_CLASS_TEXT)
        val verified = MaterialCheckBox(this).apply {
            setText(R.string.partner_evidence_confirmation)
        }
        panel.addView(verified)
        // This map belongs to this page, so opening the page again starts with fresh keys.
        val keys = LinkedHashMap<String, String>()
        val id = request.optString("id")
        panel.addView(button("Save OAC status") {
            // The list was built from next in the same order, so the selected index maps straight
            // back to the raw status value.
            val state = next.optString(choice.selectedIndex)
            val explanation = value(note)
            // Every OAC status change needs a note. The partner reference is optional.
            if (explanation.isEmpty()) {
                status.setText(R.string.partner_review_evidence_required)
                return@button
            }
            val body = ApiClient.`object`(
                "version",
                request.optInt("version"),
                "status",
                state,
                "note",
                explanation,
                "partner_verified",
                verified.isChecked
            )
            // provider_reference is sent only with "submitted" and only when filled in. Otherwise
            // the key is left out of the body.
            if ("submitted" == state && value(reference).isNotEmpty())
                put(body, "provider_reference", value(reference))
            // The same body reuses its key, so a repeated submit is not recorded twice.
            val key = keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/oac/requests/$id/status", body, key) }) {
                oacDetail(id)
            }
        })
    }

    private fun claimReleases(cursor: String) {
        page("Choose an approved release", true)
        task({
            getApi().get(
                "/api/v1/claim-release/releases" +
                        if (cursor.isEmpty()) "" else "?cursor=${Uri.encode(cursor)}"
            )
        }) { releases ->
            val rows = releases.optJSONArray("data")
            if (rows == null || rows.length() == 0)
                panel.addView(text("No approved release is available.", 16, false))
            rows.objects().forEach { release ->
                panel.addView(button(release.optString("title")) { claimForm(release) })
            }
            // A missing cursor becomes "", and only a 36-character hex-and-dash value adds the
            // "More releases" button.
            releases.optString("next_cursor", "").takeIf {
                it.matches(Regex("[0-9a-f-]{36}"))
            }?.let { next ->
                panel.addView(button("More releases") { claimReleases(next) })
            }
            panel.addView(button("Back to claims") { openModule("claim-release") })
        }
    }

    private fun claimForm(release: JSONObject) {
        page("Request claim removal", true)
        panel.addView(text(release.optString("title"), 18, true))
        val url = input("YouTube video URL", "", TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI)
        val authority = MaterialCheckBox(this).apply {
            setText(R.string.claim_removal_authority_confirmation)
        }
        panel.addView(authority)
        val keys = LinkedHashMap<String, String>()
        panel.addView(button("Request claim removal") {
            val link = value(url)
            if (link.isEmpty() || !authority.isChecked) {
                status.setText(R.string.claim_video_details_required)
                return@button
            }
            val body = ApiClient.`object`(
                "release_id",
                release.optString("id"),
                "platform",
                "youtube",
                "url",
                link,
                "authority_confirmed",
                true
            )
            // Keyed by link alone: release_id is fixed for this form and authority_confirmed is
            // always true, so the link is the only part of the body that can differ.
            val key = keys.getOrPut(link) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/claim-release/requests", body, key) }) { created ->
                claimDetail(created.optString("id"))
            }
        })
    }

    private fun claimDetail(id: String) {
        page("Claim details", true)
        val route = "/api/v1/claim-release/requests/$id"
        task({ getApi().get(route) }) { request ->
            panel.addView(text("${request.optString("title")} · ${request.optString("label")}", 18, true))
            panel.addView(text(label(request.optString("status")), 16, false))
            if (!request.isNull("partner_reference")) {
                panel.addView(text(request.optString("partner_reference"), 15, false))
            }
            val url = request.optString("url")
            // Only a plain watch URL gets a button. Extra query parameters make it fail to match.
            if (Regex("https://www\\.youtube\\.com/watch\\?v=[A-Za-z0-9_-]{11}").matches(url))
                panel.addView(
                    button("Open YouTube video") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                )
            if (request.optBoolean("can_cancel")) addVersionedCommand("Cancel request", "$route/cancel", request) {
                claimDetail(id)
            }
            // The status form is shown only when there is at least one next status.
            request.optJSONArray("next_statuses")?.takeIf { it.length() > 0 }?.let {
                claimStatus(route, id, request, it)
            }
            request.optJSONObject("youtube_action")?.let {
                claimYouTube(route, id, request, it)
            }
            if ("youtube_content_id" == request.optString("execution_source")) panel.addView(
                text("YouTube Content ID", 15, false)
            )
            request.optJSONArray("history").objects().forEach { event ->
                val evidence = event.optString("evidence", "")
                panel.addView(
                    text(
                        label(event.optString("status")) +
                                " · " + event.optString("created_at") + " UTC" +
                                if (evidence.isEmpty()) "" else " · $evidence", 14, false
                    )
                )
            }
            panel.addView(button("Back to claims") { openModule("claim-release") })
        }
    }

    private fun claimYouTube(route: String, id: String, request: JSONObject, action: JSONObject) {
        // Only the "release" action shows the claim ID field and the checkbox. Any other action
        // sends just the action and the version.
        val release = "release" == action.optString("action")
        val claim = if (release) input("YouTube Content ID claim ID", "", TYPE_CLASS_TEXT) else null
        val confirm = MaterialCheckBox(this)
        if (release) {
            panel.addView(text("Approved YouTube asset · ${action.optString("asset_id")}", 15, false))
            confirm.setText(R.string.claim_release_verification_confirmation)
            panel.addView(confirm)
        }
        panel.addView(
            button(if (release) "Release this YouTube claim" else "Check original YouTube claim") {
                // The version is the one loaded with this page.
                val body = ApiClient.`object`("action", action.optString("action"), "version", request.optInt("version"))
                if (release) {
                    // claim is non-null here because it is created whenever release is true.
                    if (value(claim!!).isEmpty() || !confirm.isChecked) {
                        status.setText(R.string.claim_release_details_required)
                        return@button
                    }
                    put(body, "claim_id", value(claim))
                    put(body, "asset_id", action.optString("asset_id"))
                    put(body, "confirm", true)
                }
                // No idempotency key is passed here, unlike the status and cancel commands.
                task({ getApi().request("POST", "$route/youtube", body, null) }) { claimDetail(id) }
            }
        )
    }

    private fun claimStatus(route: String, id: String, request: JSONObject, next: JSONArray) {
        val choice = choices("Next status", ArrayList<String>().apply {
            for (index in 0 until next.length()) add(label(next.optString(index)))
        })
        val reference = input("Partner reference", "", TYPE_CLASS_TEXT)
        val evidence = input("Review or partner evidence", "", TYPE_CLASS_TEXT)
        val keys = LinkedHashMap<String, String>()
        panel.addView(button("Save claim status") {
            val state = next.optString(choice.selectedIndex)
            val body =
                ApiClient.`object`(
                    "version", request.optInt("version"), "status", state
                )
            // A submitted status needs a partner reference. Every other status needs evidence, and
            // only the matching field is sent.
            if ("submitted" == state) {
                if (value(reference).isEmpty()) {
                    status.setText(R.string.claim_partner_reference_required)
                    return@button
                }
                put(body, "partner_reference", value(reference))
            } else {
                if (value(evidence).isEmpty()) {
                    status.setText(R.string.claim_review_evidence_required)
                    return@button
                }
                put(body, "evidence", value(evidence))
            }
            // As with the OAC form, editing the reference or evidence changes the body and so gets
            // a new key.
            val key = keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("$route/status", body, key) }) { claimDetail(id) }
        })
    }

}
