package app.zenbedor.client

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private lateinit var vaultDestination: ActivityResultLauncher<Intent>
    private var vaultToSave: JSONObject? = null
    private var vaultWorkspace: String? = null

    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>
    ) {
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            // The first item starts selected, so callers get index 0 even if the user never opens
            // the list.
            select(0)
        }

        fun select(index: Int) {
            // Out-of-range indexes, including any index into an empty list, are ignored, so
            // selectedIndex stays -1 only when items is empty.
            if (index !in items.indices) return
            selectedIndex = index
            // Passing false sets the text without filtering the list, so the dropdown still offers
            // every item.
            field.setText(items[index], false)
        }
    }

    private fun masteringDetail(id: String) {
        page("Mastering request", true)
        val route = "/api/v1/advanced-mastering/requests/$id"
        task({ api.get(route) }) {
            panel.addView(text("Revision ${it.optInt("revision")} · ${label(it.optString("status"))}", 18, true))
            panel.addView(text(it.optString("brief"), 16, false))
            // isNull is true for a missing key as well as JSON null, so the note shows only when a
            // value is present.
            if (!it.isNull("revision_note")) panel.addView(text(it.optString("revision_note"), 15, false))
            it.optJSONObject("source")?.let { source ->
                panel.addView(button("Download source") { masteringSave("$route/source", source) })
            }
            it.optJSONArray("outputs").objects().forEach { output ->
                panel.addView(
                    button("Download revision ${output.optInt("revision")}") {
                        masteringSave("$route/outputs/${output.optString("id")}", output)
                    },
                )
            }
            // A missing actions array gives a length of zero, so no action buttons are added.
            for (index in 0 until (it.optJSONArray("actions")?.length() ?: 0)) {
                when (it.optJSONArray("actions")?.optString(index).orEmpty()) {
                    "deliver" -> panel.addView(button("Deliver master") { masteringUpload(it) })
                    "revision" -> {
                        val note = input("Requested changes", "", InputType.TYPE_CLASS_TEXT)
                        // The same requested text keeps the same request key.
                        val keys = mutableMapOf<String, String>()
                        panel.addView(
                            button("Request revision") {
                                val request = value(note)
                                // The map lasts until this page is rebuilt, so a retried tap with
                                // unchanged text reuses its key and edited text gets a fresh one.
                                val key = keys.computeIfAbsent(request) { UUID.randomUUID().toString() }
                                task({ api.command("$route/revision", ApiClient.`object`("version", it.optInt("version"), "note", request), key) }) {
                                    masteringDetail(id)
                                }
                            },
                        )
                    }
                    else -> {
                        val action = it.optJSONArray("actions")?.optString(index).orEmpty()
                        val title =
                            when (action) {
                                "claim" -> "Claim request"
                                "accept" -> "Accept master"
                                else -> "Cancel request"
                            }
                        // One key per button per rendering, so repeated taps send the same key;
                        // the page reloads after success and draws new keys.
                        val key = UUID.randomUUID().toString()
                        panel.addView(button(title) { task({ api.command("$route/$action", ApiClient.`object`("version", it.optInt("version")), key) }) { masteringDetail(id) } })
                    }
                }
            }
            panel.addView(button("Back to mastering") { openModule("advanced-mastering") })
        }
    }

    /**
     * Kind is fixed to audio, so saveVaultFile picks the file name from detected_mime alone.
     */
    private fun masteringSave(route: String, asset: JSONObject) =
        saveVaultFile(
            ApiClient.`object`(
                "route",
                route,
                "checksum",
                asset.optString("checksum"),
                "byte_size",
                asset.optLong("byte_size"),
                "detected_mime",
                asset.optString("detected_mime"),
                "kind",
                "audio",
            ),
        )

    private fun analytics(query: String = "") {
        page("Analytics", true)
        task({ api.get("/api/v1/analytics/report$query") }) {
            panel.addView(text(it.optString("basis"), 14, false))
            if (it.optBoolean("youtube_earnings_available")) {
                panel.addView(
                    button("View YouTube estimated earnings") {
                        // ISO yyyy-MM-dd strings sort in date order, so comparing them as text
                        // caps the end of the range at yesterday in UTC.
                        val ending = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString()
                        val to = if (it.optString("to") > ending) ending else it.optString("to")
                        val route = "/api/v1/analytics/youtube?from=${Uri.encode(it.optString("from"))}&to=${Uri.encode(to)}"
                        task({ api.get(route) }) { earnings ->
                            val amount =
                                if (earnings.isNull("estimated_revenue")) {
                                    "YouTube returned no earnings for this period."
                                } else {
                                    "YouTube estimate · ${earnings.optString("currency")} ${earnings.optString("estimated_revenue")}"
                                }
                            panel.addView(text(amount, 16, false))
                        }
                    },
                )
            }
            val releases = it.optJSONArray("releases")
            // A missing array and an empty array both give the same message.
            if (releases == null || releases.length() == 0) panel.addView(text("No releases in this period.", 16, false))
            releases.objects().forEach { panel.addView(text("Releases · ${label(it.optString("status"))} · ${it.optString("total")}", 16, true)) }
            val statements = it.optJSONArray("reviewed_statement_totals")
            if (statements != null && statements.length() == 0) panel.addView(text("No reviewed statements in this period.", 16, false))
            statements.objects().forEach { panel.addView(text("Reviewed statement net · ${it.optString("currency")} ${it.optString("net")}", 16, true)) }
            val from = input("From (YYYY-MM-DD)", it.optString("from"), InputType.TYPE_CLASS_TEXT)
            val until = input("Through (YYYY-MM-DD)", it.optString("to"), InputType.TYPE_CLASS_TEXT)
            panel.addView(button("View report") { analytics("?from=${Uri.encode(value(from))}&to=${Uri.encode(value(until))}") })
        }
    }

    private fun vaultAccess(
        asset: JSONObject,
        cursor: String,
    ) {
        page("Manage file access", true)
        panel.addView(text(asset.optString("name"), 18, true))
        val route = "/api/v1/master-vault/records/${asset.optString("id")}/grants"
        task({ api.get(route + cursorQuery(cursor)) }) {
            val rows = it.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No access grants.", 16, false))
            rows.objects().forEach { grant ->
                panel.addView(text("${grant.optString("recipient_email")} · ${label(grant.optString("status"))}", 16, true))
                panel.addView(text("Expires ${grant.optString("expires_at")} UTC", 14, false))
                if ("active" == grant.optString("status")) {
                    panel.addView(button("Revoke access") {
                        // A fresh key is drawn on every tap, so each revoke tap is a separate
                        // request.
                        task({ api.command("$route/${grant.optString("id")}/revoke", JSONObject(), UUID.randomUUID().toString()) }) {
                            vaultAccess(asset, "")
                        }
                    })
                }
            }
            val next = it.optString("next_cursor", "")
            // Only a 36-character value of hex digits and hyphens is followed, and any other
            // cursor, including an empty one, ends paging.
            if (next.matches(Regex("[0-9a-f-]{36}"))) {
                panel.addView(button("More access grants") { vaultAccess(asset, next) })
            }
            // An empty cursor means the first page, and the grant form appears only there.
            if (cursor.isEmpty()) {
                val email = input("Workspace member email", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                val durationLabels = arrayListOf("1 day", "7 days", "30 days")
                // Must stay the same length and order as durationLabels, because the dropdown
                // index picks the value here.
                val durations = intArrayOf(1, 7, 30)
                val duration = choices("Access duration", durationLabels)
                val confirm = MaterialCheckBox(this).apply { setText(R.string.original_file_share_confirmation) }
                panel.addView(confirm)
                // The same grant body keeps the same request key.
                val keys = mutableMapOf<String, String>()
                panel.addView(button("Grant access") {
                    if (value(email).isEmpty() || !confirm.isChecked) {
                        status.setText(R.string.original_file_share_details_required)
                    } else {
                        val grant = ApiClient.`object`(
                            "recipient_email",
                            value(email),
                            "days",
                            durations[duration.selectedIndex],
                            "confirm",
                            true,
                        )
                        // The map lives only as long as this rendering, so changing the email or
                        // duration yields a new key, while repeating the same body reuses one.
                        val key = keys.computeIfAbsent(grant.toString()) { UUID.randomUUID().toString() }
                        task({ api.command(route, grant, key) }) { vaultAccess(asset, "") }
                    }
                })
            }
            panel.addView(button("Back to Vault") { openModule("master-vault") })
        }
    }

    private fun saveVaultFile(row: JSONObject) {
        // The row and the current workspace are recorded before the picker opens, because its
        // result comes back asynchronously.
        vaultToSave = row
        vaultWorkspace = api.workspace
        val name =
            when {
                row.optString("kind") == "vevo" -> "video-master.mp4"
                row.optString("kind") == "video" -> "promo-video.mp4"
                row.optString("kind") == "artwork" -> "artwork.jpg"
                row.optString("detected_mime") == "audio/mpeg" -> "original.mp3"
                else -> "original.wav"
            }
        vaultDestination.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Falls back to a generic binary type when the row has no detected_mime.
            type = row.optString("detected_mime", "application/octet-stream")
            putExtra(Intent.EXTRA_TITLE, name)
        })
    }

}
