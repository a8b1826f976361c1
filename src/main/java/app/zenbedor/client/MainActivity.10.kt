package app.zenbedor.client

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView

    private fun manageSmartLink(id: String) {
        page("Listening page", true)
        val route = "/api/v1/smart-links/links/$id"
        task({ api.get(route + "/details") }) { data ->
            val published = "published" == data.optString("status")
            panel.addView(text("${data.optString("slug")} · ${label(data.optString("status"))}", 18, true))
            val targets = data.optJSONArray("targets")
            val available = targets != null && targets.length() > 0
            if (!available) panel.addView(text("No confirmed live stores are available.", 15, false))
            for (i in 0 until if (available) targets!!.length() else 0) targets!!.optJSONObject(i)?.let {
                panel.addView(text(it.optString("store"), 15, false))
            }
            val path = data.optString("public_path")
            // The whole path must match this pattern before it is appended to api.origin. The link
            // is offered only for a published page that has stores.
            if (published && available && Regex("/listen/[a-f0-9-]{36}/[a-z0-9-]+").matches(path)) {
                panel.addView(button("Open public page") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.origin + path))) })
            }
            // Published pages offer pause, unpublished pages with stores offer publish, and pages
            // with neither get no action.
            if (published || available) {
                // One key per rendered page, so repeated taps on this button resend with the same
                // key. The page reloads after success, which makes a new key.
                val key = UUID.randomUUID().toString()
                panel.addView(button(if (published) "Pause listening page" else "Publish listening page") {
                    // getInt throws if "version" is absent or not numeric. The version read at
                    // render time is what gets sent.
                    task({ api.command(route + if (published) "/pause" else "/publish", ApiClient.`object`("version", data.getInt("version")), key) }) { manageSmartLink(id) }
                })
            }
            panel.addView(button("Back to Smart Links") { openModule("smart-links") })
        }
    }

    private fun linkReport(id: String, from: String, to: String) {
        page("Smart Link Performance", true)
        val route = "/api/v1/smart-link-performance/reports/$id"
        // An empty "from" sends no range at all, and "to" is sent only together with "from".
        val suffix = if (from.isEmpty()) "" else "?from=${Uri.encode(from)}&to=${Uri.encode(to)}"
        task({ api.get(route + suffix) }) { data ->
            panel.addView(text("${data.optString("slug")} · ${data.optLong("total")} store clicks", 18, true))
            panel.addView(text("Dates use UTC. Repeat clicks count separately.", 15, false))
            for (i in data.optJSONArray("data").objects()) panel.addView(text("${i.optString("store")} · ${i.optLong("clicks")}", 16, false))
            val dateFrom = input("From (YYYY-MM-DD)", data.optString("from"), InputType.TYPE_CLASS_DATETIME)
            val dateTo = input("To (YYYY-MM-DD)", data.optString("to"), InputType.TYPE_CLASS_DATETIME)
            panel.addView(button("Apply dates") {
                val start = value(dateFrom)
                val end = value(dateTo)
                // This checks only the shape, so 2024-13-45 passes here.
                if (Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(start) && Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(end)) linkReport(id, start, end)
                else status.setText(R.string.date_format_required)
            })
            panel.addView(button("Back to reports") { openModule("smart-link-performance") })
        }
    }

    private fun invitationActions(row: JSONObject) {
        val root = "/api/v1/users/invitations/${row.optString("id")}"
        panel.addView(text("${label(row.optString("role_key"))} · Expires ${row.optString("expires_at")}", 14, false))
        if (row.optBoolean("can_share")) panel.addView(button("Share invitation") {
            task({ api.get(root + "/share") }) { data ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                // The invitation code is placed in the URL fragment after "#invite=".
                send.putExtra(Intent.EXTRA_TEXT, "${api.origin}/register.html#invite=${data.optString("code")}")
                startActivity(Intent.createChooser(send, "Send privately to ${row.optString("email")}"))
            }
        })
        if (row.optBoolean("can_rotate")) addVersionedCommand("New invitation link", "$root/rotate", row) { openModule("users") }
        if (row.optBoolean("can_revoke")) addVersionedCommand("Revoke invitation", "$root/revoke", row) { openModule("users") }
    }

    private fun userMembers(cursor: String) {
        page("Workspace members", true)
        task({ api.get("/api/v1/users/members" + (if (cursor.isEmpty()) "" else "?cursor=${Uri.encode(cursor)}")) }) { data ->
            for (row in data.optJSONArray("data").objects()) {
                panel.addView(text("${row.optString("first_name")} ${row.optString("last_name")}", 18, true))
                panel.addView(text("${row.optString("email")} · ${label(row.optString("role_key"))} · ${label(row.optString("status"))}", 15, false))
                val active = "active" == row.optString("status")
                if (row.optBoolean("can_manage")) addVersionedCommand(
                    if (active) "Suspend access" else "Restore access",
                    "/api/v1/users/members/${row.optString("id")}${if (active) "/suspend" else "/restore"}",
                    row,
                    Runnable { userMembers(cursor) }
                )
            }
            val next = data.optString("next_cursor", "")
            // Paging stops unless next_cursor is exactly 36 hex digits or hyphens. A missing
            // cursor becomes "" and fails the match.
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More members") { userMembers(next) })
            panel.addView(button("Back to invitations") { openModule("users") })
        }
    }

    private fun addVersionedCommand(title: String, route: String, row: JSONObject, refresh: Runnable) {
        // The key is made when the button is built, not per confirm, so every confirm of this
        // button reuses it until refresh rebuilds the list.
        val key = UUID.randomUUID().toString()
        panel.addView(button(title) {
            val builder = MaterialAlertDialogBuilder(this)
                .setTitle("$title?")
                .setNegativeButton("Keep current status", null)
            builder.setPositiveButton("Confirm") { _, _ ->
                task({ api.command(route, ApiClient.`object`("version", row.getInt("version")), key) }) { refresh.run() }
            }.show()
        })
    }

    private fun oacArtists(cursor: String) {
        page("Choose an artist", true)
        task({ api.get("/api/v1/oac/artists${cursorQuery(cursor)}") }) { data ->
            val rows = data.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No artist profile is available to you.", 16, false))
            for (artist in rows.objects()) panel.addView(button(artist.optString("name")) { oacReleases(artist, "", null) })
            val next = data.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More artists") { oacArtists(next) })
            panel.addView(button("Back to OAC requests") { openModule("oac") })
        }
    }

    private fun oacReleases(artist: JSONObject, cursor: String, request: JSONObject?) {
        page("Choose an approved release", true)
        panel.addView(text(artist.optString("name"), 18, true))
        task({ api.get("/api/v1/oac/artists/" + artist.getString("id") + "/releases" + cursorQuery(cursor)) }) { data ->
            val rows = data.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No approved release is available under this artist’s label.", 16, false))
            for (release in rows.objects()) panel.addView(button(release.optString("title")) { oacEvidence(artist, release, request) })
            val next = data.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More releases") { oacReleases(artist, next, request) })
            // Back returns to the artist list when creating, or else to the request being edited.
            panel.addView(button("Back") { if (request == null) oacArtists("") else oacDetail(request.optString("id")) })
        }
    }
    /**
     * An empty cursor adds no query, and anything else becomes "?cursor=" with the value
     * URL-encoded.
     */
    private fun cursorQuery(cursor: String) = if (cursor.isEmpty()) "" else "?cursor=${Uri.encode(cursor)}"

    private fun oacEvidence(artist: JSONObject, release: JSONObject, request: JSONObject?) {
        val creating = request == null
        page(if (creating) "Request Official Artist Channel" else "Supply release evidence", true)
        panel.addView(text("${artist.optString("name")} · ${release.optString("title")}", 18, true))
        val channel: EditText? = if (creating) input("YouTube channel ID or channel link", "", InputType.TYPE_CLASS_TEXT) else null
        val video = input("Public YouTube release video link", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // Always created but shown and checked only when creating, so it is ignored when supplying
        // evidence.
        val authority = MaterialCheckBox(this)
        if (creating) {
            authority.setText(R.string.artist_channel_authority_confirmation)
            panel.addView(authority)
        }
        // The same request body always reuses the same request key.
        val keys = linkedMapOf<String, String>()
        panel.addView(button(if (creating) "Request OAC" else "Save evidence") {
            // channel!! is evaluated only when creating, because && short-circuits, and the
            // channel field exists only then.
            if (value(video).isEmpty() || (creating && (value(channel!!).isEmpty() || !authority.isChecked))) {
                status.setText(R.string.artist_channel_details_required)
                return@button
            }
            val evidence = JSONArray().put(ApiClient.`object`("release_id", release.optString("id"), "youtube_url", value(video)))
            val body = if (creating) ApiClient.`object`(
                "artist_id", artist.optString("id"), "channel_id", value(channel!!), "authority_confirmed", true, "evidence", evidence
            ) else ApiClient.`object`("version", request!!.optInt("version"), "evidence", evidence)
            val route = "/api/v1/oac/requests" + if (creating) "" else "/${request!!.optString("id")}/evidence"
            // The map is local to this page, so reopening the form starts with fresh keys, and an
            // edited body gets a new key.
            val key = keys.computeIfAbsent(body.toString(), { UUID.randomUUID().toString() })
            // Opens the detail using the id from the response, not the id that was sent.
            task({ api.command(route, body, key) }) { oacDetail(it.optString("id")) }
        })
    }

}
