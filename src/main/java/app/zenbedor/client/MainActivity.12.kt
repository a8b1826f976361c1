package app.zenbedor.client

import android.net.Uri
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView

    private companion object

    /**
     * Wraps a dropdown field so the chosen position is kept as an index into items. selectedIndex
     * stays -1 only when items is empty, because init tries to select the first entry.
     */
    private class Dropdown(private val field: MaterialAutoCompleteTextView, private val items: List<String>) {
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            select(0)
        }

        fun select(index: Int) {
            if (index < 0 || index >= items.size) return
            selectedIndex = index
            // Passing false as the filter flag shows the chosen text without filtering the
            // dropdown list.
            field.setText(items[index], false)
        }
    }

    private fun takedownReleases(cursor: String) {
        page("Choose a live release", true)
        task({ api.get("/api/v1/takedown/releases${if (cursor.isEmpty()) "" else "?cursor=" + Uri.encode(cursor)}") }) {
            val releases = it.optJSONArray("data"); if (releases == null || releases.length() == 0) panel.addView(text("No live destinations are eligible.", 16, false))
            releases.objects().forEach { release -> panel.addView(button(release.optString("title")) { takedownForm(release) }) }
            // An absent cursor becomes the empty string, which fails the UUID-shape check below,
            // so the last page shows no paging button.
            val next = it.optString("next_cursor", "")
            // Only offer paging when the cursor has the expected UUID shape.
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More releases") { takedownReleases(next) })
            panel.addView(button("Back to takedowns") { openModule("takedown") })
        }
    }

    private fun takedownForm(release: JSONObject) {
        page("Request store removal", true); val releaseId = release.optString("id")
        panel.addView(text(release.optString("title"), 18, true))
        // Unlike optJSONArray elsewhere, getJSONArray throws when "data" is missing.
        task({ api.get("/api/v1/takedown/releases/$releaseId/destinations").getJSONArray("data") }) { destinations ->
            val checks = linkedMapOf<String, MaterialCheckBox>()
            (0 until destinations.length()).forEach { index -> val destination = destinations.optJSONObject(index); val check = MaterialCheckBox(this); check.text = destination.optString("store_key"); checks[destination.optString("id")] = check; panel.addView(check) }
            // With no destinations, the reason field and the submit button are never added.
            if (checks.isEmpty()) { panel.addView(text("There are no eligible stores for this release.", 16, false)); return@task }
            val reason = input("Reason", "", InputType.TYPE_CLASS_TEXT)
            val authority = MaterialCheckBox(this); authority.setText(R.string.store_removal_authority_confirmation); panel.addView(authority)
            // One idempotency key per distinct request body, so repeated taps resend the same key.
            val keys = mutableMapOf<String, String>()
            panel.addView(button("Request takedown") {
                val selected = JSONArray(); checks.forEach { if (it.value.isChecked) selected.put(it.key) }; val explanation = value(reason)
                if (selected.length() == 0 || explanation.isEmpty() || !authority.isChecked) { status.setText(R.string.store_removal_details_required); return@button }
                // authority_confirmed can be sent as true only because the check above returns
                // early when the box is unticked.
                val body = ApiClient.`object`("release_id", releaseId, "destinations", selected, "reason", explanation, "authority_confirmed", true)
                val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
                // On success the screen moves to the detail of the newly created request.
                task({ api.command("/api/v1/takedown/requests", body, key) }) { takedownDetail(it.optString("id")) }
            })
        }
    }

    private fun takedownDetail(requestId: String) {
        page("Takedown details", true)
        task({ api.get("/api/v1/takedown/requests/$requestId") }) { request ->
            panel.addView(text("${request.optString("title")} · ${label(request.optString("status"))}", 18, true))
            panel.addView(text(request.optString("reason"), 15, false))
            request.optJSONArray("destinations").objects().forEach { destination ->
                panel.addView(text("${destination.optString("store_key")} · ${label(destination.optString("status"))}", 16, true))
                if (!destination.isNull("external_reference")) panel.addView(text(destination.optString("external_reference"), 14, false))
                // An update button appears only when the caller can manage the request and at
                // least one next status is offered.
                val next = destination.optJSONArray("next_statuses"); if (request.optBoolean("can_manage") && next != null && next.length() > 0) panel.addView(button("Record partner update") { takedownUpdate(requestId, destination, next) })
            }
            panel.addView(button("Back to takedowns") { openModule("takedown") })
        }
    }

    private fun takedownUpdate(requestId: String, destination: JSONObject, statuses: JSONArray) {
        page("Record partner update", true); panel.addView(text(destination.optString("store_key"), 18, true))
        // Labels are added in the same order as statuses, so a dropdown index maps straight back
        // to the raw status value.
        val choices = ArrayList<String>(); (0 until statuses.length()).forEach { choices.add(label(statuses.optString(it))) }
        val status = choices("Status", choices); val partner = input("Partner request reference", "", InputType.TYPE_CLASS_TEXT)
        // One idempotency key per distinct request body, so repeated taps resend the same key.
        val evidence = input("Partner evidence or reason", "", InputType.TYPE_CLASS_TEXT); val keys = mutableMapOf<String, String>()
        panel.addView(button("Save update") {
            // Here this.status is the activity's status line; the local dropdown named status
            // shadows it.
            val value = value(evidence); if (value.isEmpty()) { this.status.setText(R.string.store_removal_evidence_required); return@button }
            // The version read when the detail was loaded is sent back unchanged.
            val body = ApiClient.`object`("status", statuses.optString(status.selectedIndex), "version", destination.optInt("version"), "evidence", value)
            // The partner reference is omitted rather than sent empty. It is added before the key
            // is computed, so it is part of the body text.
            if (value(partner).isNotEmpty()) put(body, "partner_reference", value(partner))
            val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
            // Reloading the detail fetches fresh versions and next statuses for every destination.
            task({ api.command("/api/v1/takedown/requests/$requestId/destinations/${destination.getString("id")}/status", body, key) }) { takedownDetail(requestId) }
        })
    }

    private fun walletProviderEvents(before: String) {
        page("Provider payment events", true)
        panel.addView(text("Check the original payment and refunds in the provider portal before requesting a reversal.", 16, false))
        task({ api.get("/api/v1/wallet/provider-events${if (before.isEmpty()) "" else "?before=" + Uri.encode(before)}") }) { payload ->
            val events = payload.optJSONArray("data"); if (events == null || events.length() == 0) panel.addView(text("No provider events.", 16, false))
            events.objects().forEach { event ->
                val gateway = if ("payu" == event.optString("gateway")) "PayU" else "Razorpay"
                val amount = event.optString("amount_minor"); val currency = event.optString("currency")
                // INR amounts are minor units: "12345" shows as "INR 123.45". Other currencies are
                // shown raw.
                val formatted = if ("INR" == currency) "INR ${BigDecimal(amount).movePointLeft(2).toPlainString()}" else "$amount $currency minor units"
                panel.addView(text("$gateway · ${event.optString("event_type").replace('.', ' ')} · $formatted", 16, true))
                panel.addView(text(event.optString("provider_reference"), 14, false))
                panel.addView(text(if (event.isNull("topup_id")) "No credited top-up matched" else "Top-up ${event.optString("topup_id")}", 14, false))
            }
            // Paging stops when next_cursor is absent or JSON null.
            if (!payload.isNull("next_cursor")) panel.addView(button("Earlier events") { walletProviderEvents(payload.optString("next_cursor")) })
            panel.addView(button("Back to wallet") { openModule("wallet") })
        }
    }

    private fun walletTopupHistory() {
        page("Wallet top-up history", true)
        task({ api.get("/api/v1/wallet/topups") }) { payload ->
            val orders = payload.optJSONArray("data"); if (orders == null || orders.length() == 0) panel.addView(text("No top-up orders.", 16, false))
            orders.objects().forEach { order ->
                val gateway = if ("payu" == order.optString("gateway")) "PayU" else "Razorpay"
                // Only test_verified gets custom wording; every other status goes through label.
                val state = if ("test_verified" == order.optString("status")) "Test payment verified" else label(order.optString("status"))
                panel.addView(text("$gateway · INR ${order.optString("amount")} · $state", 16, false))
                if ("pending" == order.optString("status")) {
                    val path = "/api/v1/wallet/topups/${order.optString("id")}/check"
                    // The check is sent with an empty body and no idempotency key, then the whole
                    // history is reloaded.
                    panel.addView(button("Check payment") { task({ api.request("POST", path, JSONObject(), null) }) { walletTopupHistory() } })
                }
            }
            panel.addView(button("Back to wallet") { openModule("wallet") })
        }
    }
}
