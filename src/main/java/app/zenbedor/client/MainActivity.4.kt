package app.zenbedor.client

import android.net.Uri
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout

    private fun openModule(slug: String, cursor: String) {
        if (slug == "profile") { profile(); return }
        if (slug == "dashboard") { dashboard(); return }
        if (slug == "analytics") { analytics(""); return }
        if (slug == "withdrawals") { withdrawals(""); return }
        // Only slugs of lowercase letters and hyphens, starting with a letter, reach the API path.
        // Any other slug returns without drawing a page. The four slugs above have their own
        // screens and skip this check.
        if (!slug.matches(Regex("[a-z][a-z-]*"))) return
        page(label(slug), true)
        // Both requests run in one task. data[0] is the module definition and data[1] is a page of
        // up to 25 records. The cursor is URI-encoded and sent only when it is non-empty.
        task({ arrayOf(module(slug), api.get("/api/v1/$slug/records?limit=25${if (cursor.isEmpty()) "" else "&cursor=${Uri.encode(cursor)}"}")) }) { data ->
            val definition = data[0]
            // Creating a record needs permission and at least one field in the definition. An
            // empty or missing fields object hides the button.
            if (definition.optBoolean("allowed") && (definition.optJSONObject("fields")?.length() ?: 0) > 0) panel.addView(button("Create record") { createPage(slug, definition) })
            if (slug == "collaborators" && definition.optBoolean("allowed")) panel.addView(button("Invite collaborator") { collaborationOptions(null, "") })
            if (slug == "promo-video-generator") {
                // For this module the records response also carries the configured flag for the
                // render worker.
                if (data[1].optBoolean("configured")) panel.addView(button("Queue promo video") { promoAssets("audio", null, "") })
                else panel.addView(text("Video rendering is unavailable until the host configures its worker.", 15, false))
                panel.addView(button("Refresh render status") { openModule(slug) })
            }
            if (slug == "ugc-analytics") panel.addView(button("View UGC report") { ugcReport("") })
            // Reviewed-case modules post to the create_path taken from the definition, not to a
            // path built from the slug.
            if (definition.optBoolean("reviewed_case") && definition.optBoolean("allowed")) panel.addView(button("Submit request") { caseReleasePage(slug, definition.optString("create_path"), "") })
            if (slug == "royalty-splits" && definition.optBoolean("allowed")) panel.addView(button("New split proposal") { splitReleasePage("") })
            if (slug == "advanced-mastering" && definition.optBoolean("allowed")) panel.addView(button("Request mastering") { masteringUpload(null) })
            if (slug == "royalty-statements" && definition.optBoolean("allowed")) panel.addView(button("Import royalty statement") { statementImport() })
            if (slug == "users") panel.addView(button("Workspace members") { userMembers("") })
            if (slug == "oac" && definition.optBoolean("allowed")) panel.addView(button("Request Official Artist Channel") { oacArtists("") })
            if (slug == "claim-release" && definition.optBoolean("allowed")) panel.addView(button("Request YouTube claim removal") { claimReleases("") })
            if (slug == "takedown" && definition.optBoolean("allowed")) panel.addView(button("Request store removal") { takedownReleases("") })
            if (slug == "wallet") {
                panel.addView(button("Top-up history") { walletTopupHistory() })
                if (data[1].optBoolean("can_review_provider_events")) panel.addView(button("Provider payment events") { walletProviderEvents("") })
            }
            val rows = data[1].optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No records in this workspace.", 16, false))
            for (row in rows.objects()) {
                // The label falls back from title to name, then slug, then id.
                val s = row.optString("title", row.optString("name", row.optString("slug", row.optString("id"))))
                panel.addView(text(s, 18, true))
                // Wallet rows show currency and amount instead of a status.
                if (slug == "wallet") panel.addView(text("${row.optString("currency")} ${row.optString("amount")}", 16, false))
                else panel.addView(text(row.optString("status"), 15, false))
                if (slug == "collaborators") panel.addView(button("View collaboration") { collaborationDetail(row.optString("id")) })
                if (slug == "promo-video-generator") promoActions(row)
                if (slug == "ugc-analytics") panel.addView(button("Correct observation") { ugcEdit(row, row) })
                if (definition.optBoolean("reviewed_case")) panel.addView(button("View request") { caseDetail(slug, row.optString("id")) })
                if (slug == "royalty-splits") panel.addView(button("View split proposal") { splitDetail(row.optString("id")) })
                if (slug == "advanced-mastering") panel.addView(button("View mastering request") { masteringDetail(row.optString("id")) })
                if (slug == "master-vault") {
                    panel.addView(button("Download original") { saveVaultFile(row) })
                    if (row.optBoolean("can_share")) panel.addView(button("Manage access") { vaultAccess(row, "") })
                }
                if (slug == "royalty-statements") panel.addView(button("View statement") { statementDetail(row.optString("id"), 0, definition.optBoolean("allowed")) })
                if (slug == "users") invitationActions(row)
                if (slug == "smart-links") panel.addView(button("Manage listening page") { manageSmartLink(row.optString("id")) })
                if (slug == "smart-link-performance") panel.addView(button("View click report") { linkReport(row.optString("id"), "", "") })
                if (slug == "oac") panel.addView(button("View OAC request") { oacDetail(row.optString("id")) })
                if (slug == "claim-release") {
                    panel.addView(text(row.optString("url"), 14, false))
                    panel.addView(button("View claim") { claimDetail(row.optString("id")) })
                }
                if (slug == "takedown") panel.addView(button("View takedown") { takedownDetail(row.optString("id")) })
                if (slug == "music-release") {
                    if ("draft" == row.optString("status")) panel.addView(button("Upload and submit") { submitPage(row) })
                    panel.addView(button("Store delivery status") { deliveries(row) })
                }
            }
            val next = data[1].optString("next_cursor", "")
            // Android's optString turns a JSON null into the text "null", so an empty cursor and
            // "null" both mean this is the last page.
            if (next.isNotEmpty() && "null" != next) panel.addView(button("Next page") { openModule(slug, next) })
            // The First page button appears only when a later page is showing.
            if (cursor.isNotEmpty()) panel.addView(button("First page") { openModule(slug) })
        }
    }

    private fun collaborationOptions(release: JSONObject?, cursor: String) {
        // This is a two-step picker. A null release lists releases, and picking one lists the
        // workspace members to invite to it.
        val type = if (release == null) "releases" else "members"
        page(if (release == null) "Choose approved release" else "Choose workspace member", true)
        task({ api.get("/api/v1/collaborators/$type${cursorQuery(cursor)}") }) { data ->
            val rows = data.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No options available.", 16, false))
            rows.objects().forEach { row ->
                if (release == null) panel.addView(button(row.optString("name")) { collaborationOptions(row, "") })
                else {
                    // One key per listed member, reused on repeated taps of the same button
                    val key = UUID.randomUUID().toString()
                    // A successful invitation opens its detail page using the id in the response.
                    panel.addView(button("Invite ${row.optString("name")}") { task({ api.command("/api/v1/collaborators/invitations", ApiClient.`object`("release_id", release.optString("id"), "user_id", row.optString("id")), key) }) { collaborationDetail(it.optString("id")) } })
                }
            }
            val next = data.optString("next_cursor", "")
            // Only a 36-character cursor of lowercase hex and hyphens adds a More options button.
            // Any other value ends paging.
            if (next.matches(Regex("[0-9a-f-]{36}"))) panel.addView(button("More options") { collaborationOptions(release, next) })
            panel.addView(button("Back to collaborators") { openModule("collaborators") })
        }
    }
}
