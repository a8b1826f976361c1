package app.zenbedor.client

import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private companion object {
        // Request code for the statement CSV picker.
        const val STATEMENT_CSV = 10
    }

    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var statementCsv: Uri? = null

    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>
    ) {
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            // Selecting item 0 at construction makes selectedIndex 0 for any non-empty list. An
            // empty list leaves it at -1.
            select(0)
        }

        fun select(index: Int) {
            // Out-of-range indexes are ignored, and the previous selection is kept.
            if (index !in items.indices) return
            selectedIndex = index
            field.setText(items[index], false)
        }
    }

    private fun downloadVault(destination: Uri, asset: JSONObject?, workspace: String?) {
        // Only saves when the asset still belongs to the active workspace.
        if (asset == null || workspace != getApi().workspace) return
        // The key is made once per call. Every ticket request made inside this task therefore
        // sends the same idempotency key.
        val key = UUID.randomUUID().toString(); val activity = this
        task({
            // An asset carrying "route" is downloaded directly. Any other asset needs a download
            // ticket created first, and the ticket's byte_size and checksum are used.
            val mastering = asset.has("route")
            val download = if (mastering) asset else getApi().command("/api/v1/master-vault/downloads", ApiClient.`object`("asset_id", asset.getString("id")), key)
            val route = if (mastering) asset.getString("route") else "/api/v1/master-vault/downloads/${download.getString("id")}"
            // The download lands in a cache temp file and is copied only after the download call
            // returns. The finally block removes the temp file whether the download or the copy
            // fails.
            val verified = File.createTempFile("vault-", ".asset", activity.cacheDir)
            try {
                when (asset.optString("kind")) {
                    "vevo" -> getApi().downloadVideoMaster(route, verified, download.getLong("byte_size"), download.getString("checksum"))
                    "video" -> getApi().downloadPromoAsset(route, verified, download.getLong("byte_size"), download.getString("checksum"))
                    else -> if (mastering) getApi().downloadMasteringAsset(route, verified, download.getLong("byte_size"), download.getString("checksum")) else getApi().downloadMasterAsset("$route/file", verified, download.getLong("byte_size"), download.getString("checksum"))
                }
                // The "wt" mode truncates the destination, so a longer earlier file leaves no
                // trailing bytes.
                verified.inputStream().use { input ->
                    contentResolver.openOutputStream(destination, "wt")?.use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                        }
                    } ?: throw IOException("The destination file could not be opened.")
                }
                // Mastering assets return an empty string, so no revoke button is offered for
                // them. Ticket downloads return their ticket route.
                if (mastering) ""
                else route
            } finally { verified.delete() }
        }) { route ->
            status.setText(R.string.verified_file_saved)
            if (route.isNotEmpty()) panel.addView(button("Revoke vault ticket") {
                task({ getApi().command("$route/revoke", JSONObject(), UUID.randomUUID().toString()) }) { openModule("master-vault") }
            })
        }
    }

    private fun statementImport() {
        // This clears any file picked on an earlier page, so it can't be imported with this form.
        page("Import royalty statement", true); statementCsv = null
        val source = input("Source code", "", 1); val reference = input("Statement reference", "", 1)
        val currency = input("Currency", "INR", 1); val start = input("Period start (YYYY-MM-DD)", "", 1)
        val end = input("Period end (YYYY-MM-DD)", "", 1); val keys = mutableMapOf<String, String>()
        panel.addView(text("CSV columns: recording_reference,store_reference,territory,units,gross,deductions,net", 14, false))
        panel.addView(button("Choose statement CSV") { picker(STATEMENT_CSV, arrayOf("text/*")) })
        panel.addView(button("Import statement") {
            val uri = statementCsv ?: return@button status.setText(R.string.statement_csv_required)
            val body = ApiClient.`object`("source", value(source), "reference", value(reference), "currency", value(currency), "period_start", value(start), "period_end", value(end))
            // The idempotency key is reused for an identical request body.
            task({ put(body, "csv", readStatementCsv(uri)); keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }.let { getApi().command("/api/v1/royalty-statements/imports", body, it) } }) { statementDetail(it.optString("id"), 0, true) }
        })
    }

    private fun readStatementCsv(uri: Uri): String = contentResolver.openInputStream(uri).use { input ->
        if (input == null) throw IOException("Cannot open the CSV.")
        val buffer = ByteArrayOutputStream(); val chunk = ByteArray(8192)
        while (true) {
            val read = input.read(chunk); if (read == -1) break
            // The size is checked before writing, so the limit is 200,000 bytes, not 200 KiB. For
            // example, 199,000 buffered plus an 8,192-byte read gives 207,192, which throws.
            if (buffer.size() + read > 200_000) throw IOException("Choose a UTF-8 CSV up to 200 KB.")
            buffer.write(chunk, 0, read)
        }
        // Strict decoder: malformed UTF-8 fails instead of being replaced.
        StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer.toByteArray())).toString()
    }

    private fun statementDetail(id: String, after: Int, importer: Boolean) {
        page("Royalty statement", true); val route = "/api/v1/royalty-statements/imports/$id"
        task({ getApi().get("$route?after=$after") }) { statement ->
            val status = statement.optString("status"); val editable = status == "needs_resolution" || status == "ready_for_approval"
            panel.addView(text("${statement.optString("name")} · Revision ${statement.optString("revision")} · ${label(status)}", 18, true))
            if (!statement.isNull("review_note")) panel.addView(text(statement.optString("review_note"), 15, false))
            statement.optJSONArray("rows").objects().forEach { row ->
                panel.addView(text("${row.optString("source_row_number")} · ${row.optString("recording_reference")} · ${statement.optString("currency")} ${row.optString("net")} · ${label(row.optString("state"))}", 16, false))
                if (importer && editable) panel.addView(button("Match row ${row.optString("source_row_number")}") { statementReleases(statement, row.optInt("source_row_number"), "") })
            }
            // A next_row of 0 or a missing next_row means there are no further rows.
            statement.optInt("next_row", 0).takeIf { it > 0 }?.let { panel.addView(button("Next rows") { statementDetail(id, it, importer) }) }
            if (editable && statement.optBoolean("can_review")) statementReview(statement, importer)
            // Once posted_at is set, the post button is never shown.
            if (!statement.isNull("posted_at")) panel.addView(text("Ledger posted", 15, true))
            else if (status == "approved" && statement.optBoolean("can_review")) panel.addView(button("Post royalty allocations") {
                MaterialAlertDialogBuilder(this).setTitle("Post royalty allocations?").setMessage("The approved statement will be posted using the accepted contributor splits.").setNegativeButton("Cancel", null)
                    .setPositiveButton("Post") { _, _ -> task({ getApi().command("$route/post", ApiClient.`object`("version", statement.optInt("version"), "confirmed", true), UUID.randomUUID().toString()) }) { statementDetail(id, 0, importer) } }
                    .show()
            })
            panel.addView(button("Back to statements") { openModule("royalty-statements") })
        }
    }

    private fun statementReleases(statement: JSONObject, row: Int, cursor: String) {
        page("Match statement row", true); val id = statement.optString("id")
        task({ getApi().get("/api/v1/royalty-statements/releases${cursorQuery(cursor)}") }) { page ->
            page.optJSONArray("data").objects().forEach { release ->
                val key = UUID.randomUUID().toString(); panel.addView(button(release.optString("title")) {
                    task({ getApi().command("/api/v1/royalty-statements/imports/$id/match", ApiClient.`object`("version", statement.optInt("version"), "row", row, "release_id", release.optString("id")), key) }) { statementDetail(id, 0, true) }
                })
            }
            // A cursor is used only if it is 36 hex digits or hyphens. Anything else, including an
            // empty value, shows no More button.
            page.optString("next_cursor").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let { panel.addView(button("More releases") { statementReleases(statement, row, it) }) }
            panel.addView(button("Back to statement") { statementDetail(id, 0, true) })
        }
    }

    private fun statementReview(statement: JSONObject, importer: Boolean) {
        // Reject is always offered, so the list is never empty. Approve appears only for
        // ready_for_approval.
        val decisions = arrayListOf<String>(); if (statement.optString("status") == "ready_for_approval") decisions += "Approve"; decisions += "Reject"
        val decision = choices("Review decision", decisions); val note = input("Review note", "", 1); val keys = mutableMapOf<String, String>(); val id = statement.optString("id")
        panel.addView(button("Record review") {
            val body = ApiClient.`object`("version", statement.optInt("version"), "decision", if (decisions[decision.selectedIndex] == "Approve") "approved" else "rejected", "note", value(note))
            val key = keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }; task({ getApi().command("/api/v1/royalty-statements/imports/$id/review", body, key) }) { statementDetail(id, 0, importer) }
        })
    }

}
