package app.zenbedor.client

import android.net.Uri
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Withdrawal list and form screens, the create-record form, the release submission
// page and the dropdown helper.
// Helpers used here are declared with the remaining members of MainActivity:
//   private fun getApi(): ApiClient
//   private fun page(title: String, signedIn: Boolean)
//   private fun text(value: String, size: Int, bold: Boolean): TextView
//   private fun button(label: String, action: Runnable): MaterialButton
//   private fun input(label: String, value: String, type: Int): EditText
//   private fun choices(label: String, names: ArrayList<String>): Dropdown
//   private fun <T> task(work: Callable<T>, complete: Consumer<T>)
//   private fun openModule(slug: String)
//   private fun JSONArray?.objects(): Sequence<JSONObject>
//   private fun picker(code: Int, types: Array<String>)
//   private fun showPicked()
//   private fun cache(uri: Uri): File
//   private fun value(input: EditText): String
//   private fun label(key: String): String
//   private fun put(body: JSONObject, key: String, value: Any)
//   private fun minor(amount: String, currency: String): Long
//   private fun exponent(currency: String): Int
class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var artwork: Uri? = null
    private var audio: Uri? = null
    private var picked: TextView? = null

    private companion object {
        // Request codes for the audio and artwork pickers.
        private val AUDIO = 1
        private val ARTWORK = 2
    }

    private fun withdrawals(cursor: String) = page("Withdrawals", true).also {
        panel.addView(text("Funds are reserved for review. Transfers are disabled in this build.", 16, false))
        task({ getApi().get("/api/v1/withdrawals/requests" + if (cursor.isEmpty()) "" else "?cursor=$cursor") }) { data ->
            panel.addView(button("New request") { withdrawalForm() })
            val items = data.optJSONArray("data")
            if (items == null || items.length() == 0) panel.addView(text("No requests on this page.", 16, false))
            items.objects().forEach { row ->
                panel.addView(text("${row.optString("currency")} ${row.optString("amount")}", 18, true))
                panel.addView(text("${label(row.optString("source"))} · ${label(row.optString("status"))}", 15, false))
                if ("reserved" == row.optString("status")) {
                    // Made once per listed row, so repeated taps on the same Cancel button send
                    // the same key; reloading the list makes a new one.
                    val key = UUID.randomUUID().toString()
                    panel.addView(button("Cancel request") {
                        MaterialAlertDialogBuilder(this).setTitle("Cancel withdrawal?").setMessage("This releases the balance hold.")
                            .setNegativeButton("Keep request", null).setPositiveButton("Cancel withdrawal") { _, _ ->
                                task({ getApi().command("/api/v1/withdrawals/requests/${row.getString("id")}/cancel", ApiClient.`object`("version", row.getInt("version")), key) }) { withdrawals("") }
                            }.show()
                    })
                }
            }
            val next = data.optString("next_cursor", "")
            // Only a 36-character cursor of lowercase hex digits and dashes gets a Next button, so
            // a missing or malformed cursor ends paging and nothing else reaches the query string.
            if (next.matches(Regex("[0-9a-f-]{36}"))) panel.addView(button("Next page") { withdrawals(next) })
            if (cursor.isNotEmpty()) panel.addView(button("First page") { withdrawals("") })
        }
    }

    private fun withdrawalForm() {
        page("Request withdrawal", true)
        task({ getApi().get("/api/v1/withdrawals/options") }) { data ->
            val sources = data.optJSONArray("sources"); val destinations = data.optJSONArray("destinations")
            // The form needs at least one source and one destination, so selectedIndex 0 is always
            // valid below.
            if (sources == null || destinations == null || sources.length() == 0 || destinations.length() == 0) {
                panel.addView(text("No eligible balance or verified destination is available.", 16, false))
                panel.addView(button("Back to withdrawals") { withdrawals("") })
                return@task
            }
            val sourceNames = arrayListOf<String>(); val destinationNames = arrayListOf<String>()
            for (i in 0 until sources.length()) sources.optJSONObject(i).also {
                // The minimum arrives in minor units and is scaled by the currency exponent, e.g.
                // 50000 with exponent 2 shows as "500.00"; toPlainString avoids exponent notation.
                val currency = it.optString("currency"); val minimum = BigDecimal.valueOf(it.optLong("minimum_minor"), exponent(currency)).toPlainString()
                sourceNames.add("${label(it.optString("source"))} · $currency ${it.optString("available")} · minimum $minimum")
            }
            for (i in 0 until destinations.length()) destinations.optJSONObject(i).also {
                destinationNames.add("${label(it.optString("destination_type"))} · ${it.optString("verified_at")}")
            }
            val source = choices("Balance source", sourceNames); val destination = choices("Verified destination", destinationNames)
            val amount = input("Amount", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            // Made once when the form is built, so every tap of Reserve funds on this form sends
            // the same key until the form is rebuilt.
            val key = UUID.randomUUID().toString()
            panel.addView(button("Reserve funds") {
                val balance = sources.optJSONObject(source.selectedIndex); val method = destinations.optJSONObject(destination.selectedIndex)
                // An amount that cannot be parsed for this currency stops here with a message and
                // sends nothing.
                val units = try { minor(value(amount), balance.optString("currency")) } catch (e: RuntimeException) { status.setText(R.string.valid_withdrawal_amount_required); return@button }
                // Compared in minor units, the same scale as minimum_minor.
                if (units < balance.optLong("minimum_minor")) { status.setText(R.string.withdrawal_below_minimum); return@button }
                val body = ApiClient.`object`("source", balance.optString("source"), "amount_minor", units, "currency", balance.optString("currency"), "destination_id", method.optString("id"))
                task({ getApi().command("/api/v1/withdrawals/requests", body, key) }) { withdrawals("") }
            })
        }
    }

    private fun createPage(slug: String, definition: JSONObject) {
        page("Create ${label(slug)}", true)
        val references = definition.optJSONObject("references")
        task({
            val result = linkedMapOf<String, JSONArray>()
            if (references != null) for (name in references.keys()) {
                val module = references.getString(name)
                // Module names go into the request path, so anything outside lowercase letters and
                // dashes fails the whole load; each reference lists at most 100 records.
                if (!module.matches(Regex("[a-z][a-z-]*"))) throw IOException("Invalid module reference.")
                result[name] = getApi().get("/api/v1/$module/records?limit=100").getJSONArray("data")
            }
            result
        }) { resolved ->
            buildForm(slug, definition, resolved)
        }
    }

    private fun buildForm(slug: String, definition: JSONObject, references: Map<String, JSONArray>) {
        val fields = linkedMapOf<String, (JSONObject) -> Unit>()
        val schema = definition.optJSONObject("fields") ?: JSONObject()
        for (key in schema.keys()) {
            val type = schema.optString(key)
            // A field named in references is a record picker even if its type is also an enum.
            if (type.startsWith("enum:") || key in references) {
                val labels = arrayListOf<String>(); val values = arrayListOf<String>()
                if (key in references) {
                    // The empty value behind the placeholder leaves the field out of the body;
                    // enum pickers have no placeholder, so their first value is always sent.
                    labels.add("Choose…"); values.add("")
                    // Records without a name are labelled by their title.
                    references.getValue(key).let { records -> for (index in 0 until records.length()) records.optJSONObject(index).also { labels.add(it.optString("name", it.optString("title"))); values.add(it.optString("id")) } }
                } else type.substring(5).split(",").forEach { values.add(it); labels.add(label(it)) }
                val choice = choices(label(key), labels)
                fields[key] = { body -> values[choice.selectedIndex].takeIf { it.isNotEmpty() }?.let { put(body, key, it) } }
            } else {
                val minor = key.endsWith("_minor")
                val field = input((if (minor) label(key.removeSuffix("_minor")) else label(key)) + if (type == "date") " (YYYY-MM-DD)" else "",
                    if (key == "currency") "INR" else "", if (minor) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT)
                fields[key] = { body -> value(field).takeIf { it.isNotEmpty() }?.let { put(body, key, it) } }
            }
        }
        // One key per built form; retried saves from the same form reuse it.
        val key = UUID.randomUUID().toString()
        panel.addView(button("Save") {
            val body = JSONObject()
            // Fields are written in schema order; empty inputs are left out.
            try { fields.values.forEach { it(body) }
                // Amounts are converted in a second pass, after every field has been written, so
                // the currency is read from the body whatever its place in the schema; with no
                // currency entered, INR is used.
                fields.keys.forEach { name -> if (name.endsWith("_minor") && body.has(name)) put(body, name, minor(body.optString(name), body.optString("currency", "INR"))) }
            } catch (e: RuntimeException) { status.setText(R.string.amount_and_fields_required); return@button }
            task({ getApi().command(definition.optString("create_path"), body, key) }) { openModule(slug) }
        })
    }

    private fun submitPage(release: JSONObject) {
        // Cleared so files picked for an earlier release are never attached to this one.
        audio = null; artwork = null
        page("Submit release for review", true); panel.addView(text(release.optString("title"), 18, true))
        task({ getApi().get("/api/v1/music-release/terms").optJSONObject("terms") }) { terms ->
            if (terms == null) { status.setText(R.string.distribution_terms_required); return@task }
            panel.addView(text(terms.optString("body"), 16, false))
            val confirmation = MaterialCheckBox(this).apply { setText(R.string.distribution_rights_confirmation) }; panel.addView(confirmation)
            panel.addView(button("Choose WAV or MP3 audio") { picker(AUDIO, arrayOf("audio/wav", "audio/x-wav", "audio/mpeg")) })
            panel.addView(button("Choose JPEG artwork") { picker(ARTWORK, arrayOf("image/jpeg")) })
            picked = text("", 15, false); panel.addView(picked); showPicked()
            // One key per page load, shared by every tap of Upload and submit.
            val key = UUID.randomUUID().toString()
            panel.addView(button("Upload and submit") {
                if (!confirmation.isChecked || audio == null || artwork == null) { status.setText(R.string.release_files_and_rights_required); return@button }
                // Captured before the background work so a new pick during upload does not change
                // what is sent.
                val sourceAudio = audio; val sourceArtwork = artwork
                task({
                    var audioFile: File? = null; var artworkFile: File? = null
                    // The cached copies are deleted in the finally block whether uploads and
                    // submit succeed or fail.
                    try { audioFile = cache(requireNotNull(sourceAudio)); artworkFile = cache(requireNotNull(sourceArtwork))
                        // Percent done, e.g. 512 of 2048 bytes gives 25; maxOf keeps a zero total
                        // from dividing by zero.
                        val audioId = getApi().upload(audioFile, "audio") { copied, total -> runOnUiThread { status.text = getString(R.string.uploading_audio_progress, copied * 100 / maxOf(total, 1)) } }
                        val artworkId = getApi().upload(artworkFile, "artwork") { copied, total -> runOnUiThread { status.text = getString(R.string.uploading_artwork_progress, copied * 100 / maxOf(total, 1)) } }
                        // The terms id sent is the one shown when the page loaded.
                        getApi().command("/api/v1/music-release/records/${release.optString("id")}/submit", ApiClient.`object`("version", release.optInt("version"),
                            "audio_asset_id", audioId, "artwork_asset_id", artworkId, "legal_version_id", terms.optString("id"), "rights_confirmed", true), key)
                    } finally { audioFile?.delete(); artworkFile?.delete() }
                }) { openModule("music-release") }
            })
        }
    }

    private class Dropdown(private val field: MaterialAutoCompleteTextView, private val items: List<String>) {
        /**
         * Stays -1 only when items is empty, since init selects the first entry.
         */
        var selectedIndex: Int = -1; private set
        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }; select(0)
        }
        fun select(index: Int) {
            // Out-of-range indexes are ignored and keep the current selection.
            if (index in items.indices) {
                selectedIndex = index
                // Passing false keeps setText from filtering the dropdown list.
                field.setText(items[index], false)
            }
        }
    }
}
