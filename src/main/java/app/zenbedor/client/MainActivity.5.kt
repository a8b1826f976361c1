package app.zenbedor.client

import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView

    /**
     * After construction selectedIndex is 0 unless items is empty, where it stays -1.
     */
    private class Dropdown(private val field: MaterialAutoCompleteTextView, private val items: List<String>) {
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            select(0)
        }

        fun select(index: Int) {
            // An out-of-range index is ignored and keeps the previous selection.
            if (index !in items.indices) return
            selectedIndex = index
            // Passing false stops the new text from filtering the dropdown list, so every item
            // stays offered.
            field.setText(items[index], false)
        }
    }

    private fun collaborationDetail(id: String) {
        page("Collaboration", true)
        val route = "/api/v1/collaborators/invitations/$id"
        task({ getApi().get(route) }) { row ->
            panel.addView(text("${row.optString("name")} · ${label(row.optString("status"))}", 18, true))
            row.optJSONObject("own_split")?.let {
                // For example, 1250 basis points shows as "12.50%". Locale.ROOT keeps the dot as
                // the decimal separator.
                panel.addView(text("Your effective royalty share · ${"%.2f%%".format(java.util.Locale.ROOT, it.optInt("basis_points") / 100.0)}", 16, false))
            }
            row.optJSONArray("earnings").objects().forEach {
                panel.addView(text("Posted earnings · ${it.optString("currency")} ${it.optString("amount")}", 16, false))
            }
            if (row.optString("earnings_state") == "allocations_unavailable") {
                panel.addView(text("Posted earnings are unavailable for this release.", 16, false))
            }
            for (action in arrayOf("accept", "decline", "revoke")) {
                // Revoke depends on can_revoke, while accept and decline depend on can_respond.
                if (if (action == "revoke") row.optBoolean("can_revoke") else row.optBoolean("can_respond")) {
                    // The key is made once per page render, so repeated taps on the same button
                    // send the same key. Reloading the page after success creates new keys.
                    val key = java.util.UUID.randomUUID().toString()
                    panel.addView(button(if (action == "revoke") "Revoke access" else label(action) + " invitation") {
                        task({ getApi().command("$route/$action", ApiClient.`object`("version", row.optInt("version")), key) }) { collaborationDetail(id) }
                    })
                }
            }
            panel.addView(button("Back to collaborators") { openModule("collaborators") })
        }
    }

    private fun promoAssets(kind: String, audio: JSONObject?, cursor: String) {
        page("Choose original $kind", true)
        task({ getApi().get("/api/v1/promo-video-generator/assets${cursorQuery(cursor)}") }) { data ->
            var found = false
            // Filtering happens on this client, so a page can hold no asset of this kind while
            // later pages still do.
            data.optJSONArray("data").objects().filter { it.optString("kind") == kind }.forEach { row ->
                found = true
                panel.addView(button(row.optString("name")) {
                    // The first pick is kept as the audio and the artwork list starts again from
                    // the first page.
                    if (audio == null) promoAssets("artwork", row, "") else promoCreate(audio, row)
                })
            }
            if (!found) panel.addView(text("No matching asset on this page.", 15, false))
            // Only a UUID-shaped cursor offers another page.
            data.optString("next_cursor").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let { next ->
                panel.addView(button("More assets") { promoAssets(kind, audio, next) })
            }
            panel.addView(button("Back to videos") { openModule("promo-video-generator") })
        }
    }

    private fun promoCreate(audio: JSONObject, artwork: JSONObject) {
        page("Queue promo video", true)
        val template = choices("Video layout", arrayListOf("Portrait", "Square"))
        val duration = input("Duration in seconds", "15", InputType.TYPE_CLASS_NUMBER)
        val consent = MaterialCheckBox(this).apply { setText(R.string.promo_video_rights_confirmation) }
        panel.addView(consent)
        // The map lives only as long as this page, so reopening the form starts with no stored
        // keys.
        val keys = mutableMapOf<String, String>()
        panel.addView(button("Queue promo video") {
            // Empty, non-numeric or out-of-Int input throws here and shows the range message.
            val seconds = try {
                value(duration).toInt()
            } catch (_: NumberFormatException) {
                status.setText(R.string.promo_video_duration_range)
                return@button
            }
            // Both bounds are inclusive, and one message covers a bad range and missing consent.
            if (seconds !in 5..30 || !consent.isChecked) {
                status.setText(R.string.promo_video_rights_and_duration_required)
                return@button
            }
            val body = ApiClient.`object`(
                "audio_asset_id", audio.optString("id"),
                "artwork_asset_id", artwork.optString("id"),
                "template", if (template.selectedIndex == 0) "portrait" else "square",
                "duration_seconds", seconds,
                "rights_confirmed", true,
            )
            // An identical request body reuses the same key.
            val key = keys.computeIfAbsent(body.toString()) { java.util.UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/promo-video-generator/renders", body, key) }) { openModule("promo-video-generator") }
        })
    }

    private fun promoActions(row: JSONObject) {
        val state = row.optString("status")
        val path = "/api/v1/promo-video-generator/renders/" + row.optString("id")
        if (state == "ready") {
            panel.addView(button("Download video") {
                saveVaultFile(ApiClient.`object`(
                    "kind", "video", "detected_mime", "video/mp4", "route", "$path/file",
                    "checksum", row.optString("output_sha256"), "byte_size", row.optLong("output_size"),
                ))
            })
        }
        // Only these states get a second button. Ready videos get both download and remove, and
        // other states return here with no action.
        val action = when (state) {
            "queued" -> "cancel"
            "ready", "failed", "cancelled" -> "remove"
            else -> null
        } ?: return
        val key = java.util.UUID.randomUUID().toString()
        panel.addView(button(if (action == "cancel") "Cancel queued video" else "Remove video") {
            task({ getApi().command("$path/$action", ApiClient.`object`("version", row.optInt("version")), key) }) { openModule("promo-video-generator") }
        })
    }

    private fun ugcReport(query: String) {
        page("UGC & Discovery Analytics", true)
        task({ getApi().get("/api/v1/ugc-analytics/report$query") }) { report ->
            panel.addView(text(report.optString("basis"), 15, false))
            val rows = report.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No recorded observations for this range.", 16, false))
            rows.objects().forEach {
                panel.addView(text("${label(it.optString("source"))} · ${label(it.optString("metric"))} · ${it.optString("total")} · ${it.optString("freshness")} · ${it.optString("last_observation")}", 16, false))
            }
            val from = input("From (YYYY-MM-DD UTC)", report.optString("from"), InputType.TYPE_CLASS_TEXT)
            val to = input("Through (YYYY-MM-DD UTC)", report.optString("to"), InputType.TYPE_CLASS_TEXT)
            // The order must match the labels passed to choices below, because the selected index
            // is used to pick the query value.
            val sources = arrayOf("all", "youtube_shorts", "meta_reels", "discovery_partner")
            val source = choices("Report source", arrayListOf("All", "YouTube Shorts", "Meta Reels", "Discovery partner"))
            // indexOf gives -1 for a source not in the list, so an unknown or missing value falls
            // back to index 0, "all".
            source.select(maxOf(0, sources.indexOf(report.optString("source"))))
            panel.addView(button("View report") {
                // The dates are URI-encoded because they are typed freely. The source value always
                // comes from the fixed array.
                ugcReport("?from=" + android.net.Uri.encode(value(from)) + "&to=" + android.net.Uri.encode(value(to)) + "&source=" + sources[source.selectedIndex])
            })
            if (report.optBoolean("can_import")) panel.addView(button("Record observation") { ugcReleases("") })
            panel.addView(button("Back to observations") { openModule("ugc-analytics") })
        }
    }

    private fun ugcReleases(cursor: String) {
        page("Choose approved release", true)
        task({ getApi().get("/api/v1/ugc-analytics/releases${cursorQuery(cursor)}") }) { data ->
            val rows = data.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No approved releases.", 16, false))
            rows.objects().forEach { release ->
                panel.addView(button(release.optString("name")) { ugcEdit(release, null) })
            }
            // Only a UUID-shaped cursor offers another page.
            data.optString("next_cursor").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let { next ->
                panel.addView(button("More releases") { ugcReleases(next) })
            }
        }
    }

    private fun ugcEdit(release: JSONObject, existing: JSONObject?) {
        page(if (existing == null) "Record observation" else "Correct observation", true)
        panel.addView(text(release.optString("name"), 18, true))
        val sources = arrayOf("youtube_shorts", "meta_reels", "discovery_partner")
        val metrics = arrayOf("views", "creations", "streams", "listeners")
        // Source, metric and date are picked only for a new observation. A correction leaves them
        // null so they cannot change.
        val source = if (existing == null) choices("Provider source", arrayListOf("YouTube Shorts", "Meta Reels", "Discovery partner")) else null
        val metric = if (existing == null) choices("Metric", arrayListOf("Views", "Creations", "Streams", "Listeners")) else null
        val day = if (existing == null) input("Observation date (YYYY-MM-DD UTC)", "", InputType.TYPE_CLASS_TEXT) else null
        if (existing != null) panel.addView(text("${existing.optString("status")} · Version ${existing.optInt("version")}", 15, false))
        // Only the part before the first dot is kept, so "1200.00" becomes "1200" for a
        // whole-number field.
        val count = input("Count", existing?.optString("count")?.split(".")?.get(0) ?: "", InputType.TYPE_CLASS_NUMBER)
        val reference = input("Evidence reference", existing?.optString("evidence_reference") ?: "", InputType.TYPE_CLASS_TEXT)
        val keys = mutableMapOf<String, String>()
        panel.addView(button("Save observation") {
            saveObservation(count, existing, sources, source, metrics, metric, release, day, reference, keys)
        })
        // CSV import is offered only when recording, not when correcting.
        if (existing == null) panel.addView(button("Import provider CSV") { ugcImport(release) })
    }

}
