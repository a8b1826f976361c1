package app.zenbedor.client

import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.util.Locale
import java.util.UUID
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject

// UGC analytics edit and import screens, the release request and record detail screens,
// and the generic form builder.
// Members used here but declared elsewhere in MainActivity:
//   private const val VIDEO_MASTER: Int (companion object)
//   private val api: ApiClient
//   private fun page(title: String, signedIn: Boolean)
//   private fun text(value: String, size: Int, bold: Boolean): TextView
//   private fun button(label: String, action: Runnable): MaterialButton
//   private fun input(label: String, value: String, type: Int): EditText
//   private fun choices(label: String, names: ArrayList<String>): Dropdown
//   private fun <T> task(work: Callable<T>, complete: Consumer<T>)
//   private fun openModule(slug: String)
//   private fun ugcReport(query: String)
//   private fun ugcEdit(release: JSONObject, existing: JSONObject?)
//   private fun caseFormSubmit(base: JSONObject, entries: MutableMap<String, EditText>, activity: MainActivity, types: MutableMap<String, String>, checks: MutableMap<String, MaterialCheckBox>, done: Consumer<JSONObject>, keys: MutableMap<String, String>, path: String)
//   private fun saveVaultFile(row: JSONObject)
//   private fun cursorQuery(cursor: String): String
//   private fun picker(code: Int, types: Array<String>)
//   private fun value(input: EditText): String
//   private fun label(key: String): String
//   private fun put(body: JSONObject, key: String, value: Any?)
class MainActivity : AppCompatActivity() {
    /**
     * Wraps a dropdown field and remembers which position in items was last picked, so callers can
     * map it back to a parallel array of codes.
     */
    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>,
    ) {
        /**
         * Stays -1 only when items is empty, because init tries to select the first entry.
         */
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            select(0)
        }

        fun select(index: Int) {
            // An out-of-range index is ignored and leaves the previous selection and text
            // unchanged.
            if (index !in items.indices) return
            selectedIndex = index
            // Passing false sets the text without filtering the suggestion list.
            field.setText(items[index], false)
        }
    }
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var videoMaster: Uri? = null

    private fun ugcEditSubmit(
        count: EditText,
        existing: JSONObject?,
        sources: Array<String>,
        source: Dropdown?,
        metrics: Array<String>,
        metric: Dropdown?,
        release: JSONObject,
        day: EditText,
        reference: EditText,
        keys: MutableMap<String, String>,
    ) {
        // The count must parse as a whole Long; an empty value, a decimal such as "12.5" or an
        // overflowing number shows the status message and sends nothing.
        val amount = try {
            value(count).toLong()
        } catch (_: NumberFormatException) {
            status.setText(R.string.ugc_whole_count_required)
            return
        }
        // When editing, source and metric come from the stored record and the dropdowns may be
        // null; for a new observation they must be present, and their index maps into the parallel
        // code arrays.
        val selectedSource = existing?.optString("source") ?: sources[requireNotNull(source).selectedIndex]
        val selectedMetric = existing?.optString("metric") ?: metrics[requireNotNull(metric).selectedIndex]
        val body = ApiClient.`object`(
            "release_id",
            existing?.optString("release_id") ?: release.optString("id"),
            "source",
            selectedSource,
            "metric",
            selectedMetric,
            "date",
            existing?.optString("date") ?: value(day),
            "count",
            amount,
            "evidence_reference",
            value(reference),
        )
        // The version is sent only when editing, so a new observation carries none.
        existing?.let { put(body, "version", it.optInt("version")) }
        // The same body reuses the same key on a retry, while any edited field produces a new body
        // string and therefore a new key.
        val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
        task({ api.command("/api/v1/ugc-analytics/observations", body, key) }) { ugcReport("") }
    }

    private fun ugcImport(release: JSONObject) {
        page("Import provider observations", true)
        panel.addView(text(release.optString("name"), 18, true))
        val sources = arrayOf("youtube_shorts", "meta_reels", "discovery_partner")
        val source = choices(
            "Provider source",
            arrayListOf("YouTube Shorts", "Meta Reels", "Discovery partner"),
        )
        val reference = input("Evidence reference", "", InputType.TYPE_CLASS_TEXT)
        val csv = input("Paste CSV with the header date,metric,count", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        csv.setSingleLine(false)
        csv.setMinLines(4)
        val keys = LinkedHashMap<String, String>()
        panel.addView(
            button("Import observations") {
                val body = ApiClient.`object`(
                    "release_id",
                    release.optString("id"),
                    "source",
                    sources[source.selectedIndex],
                    "evidence_reference",
                    value(reference),
                    "csv",
                    value(csv),
                )
                // Keys live as long as this screen, so pressing Import again with unchanged input
                // resends the first key.
                val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
                task({ api.command("/api/v1/ugc-analytics/imports", body, key) }) {
                    page("Provider observations imported", true)
                    panel.addView(text("${it.optInt("count")} observations imported.", 16, true))
                    panel.addView(button("View report") { ugcReport("") })
                }
            },
        )
        panel.addView(button("Back to observation") { ugcEdit(release, null) })
    }

    private fun caseReleasePage(slug: String, createPath: String, cursor: String) {
        page("Submit request", true)
        val root = "/api/v1/$slug"
        task({
            val form = api.get("$root/form")
            val choice = form.optJSONObject("choice")
                ?: if (form.optBoolean("requires_release", true)) {
                    ApiClient.`object`(
                        "key", "release_id", "label", "Approved release", "path", "$root/releases",
                    )
                } else {
                    null
                }
            val options = choice?.let { api.get(it.optString("path") + cursorQuery(cursor)) }
            // The form is never null here; choice and options are null together when no choice is
            // needed.
            arrayOf(form, choice, options)
        }) { values ->
            val form = requireNotNull(values[0])
            val choice = values[1]
            val options = values[2]
            panel.addView(text(form.optString("summary"), 15, false))
            // With no choice, the form starts from an empty base object.
            if (choice == null) caseForm(form.optJSONObject("fields"), createPath, JSONObject(), "Submit request") {
                caseDetail(slug, it.optString("id"))
            } else {
                panel.addView(text("Choose ${choice.optString("label").lowercase(Locale.ROOT)}", 18, true))
                val rows = requireNotNull(options).optJSONArray("data")
                if (rows == null || rows.length() == 0) panel.addView(text("No options available.", 16, false))
                // objects() accepts null, so a missing data array adds no buttons after the "No
                // options" line.
                rows.objects().forEach { row ->
                    panel.addView(button(row.optString("name")) {
                        page("Submit request", true)
                        panel.addView(text(row.optString("name"), 18, true))
                        caseForm(
                            form.optJSONObject("fields"),
                            createPath,
                            ApiClient.`object`(choice.optString("key"), row.optString("id")),
                            "Submit request",
                        ) { caseDetail(slug, it.optString("id")) }
                    })
                }
                val next = options.optString("next_cursor", "")
                // The button appears only for a 36-character cursor of lowercase hex digits and
                // hyphens, so an empty or absent next_cursor ends paging.
                if (next.matches(Regex("[0-9a-f-]{36}"))) {
                    panel.addView(button("More options") { caseReleasePage(slug, createPath, next) })
                }
            }
            panel.addView(button("Back to requests") { openModule(slug) })
        }
    }

    private fun caseDetail(slug: String, id: String) {
        page("Request details", true)
        val path = "/api/v1/$slug/records/$id"
        task({ api.get(path) }) { row ->
            panel.addView(text("${row.optString("name")} · ${label(row.optString("status"))}", 18, true))
            caseValues(row.optJSONArray("data"))
            val master = row.optJSONObject("master")
            if (master != null) {
                panel.addView(
                    text(
                        "Vevo partner · " + if (row.isNull("partner")) "Unavailable" else row.optString("partner"),
                        15,
                        false,
                    ),
                )
                panel.addView(
                    button("Download video master") {
                        saveVaultFile(
                            ApiClient.`object`(
                                "route",
                                master.optString("route"),
                                "kind",
                                "vevo",
                                "detected_mime",
                                "video/mp4",
                                "byte_size",
                                master.optLong("byte_size"),
                                "checksum",
                                master.optString("checksum"),
                            ),
                        )
                    },
                )
            }
            // A recovery estimate is offered only when the record supplies preview_path; the
            // amounts go as the typed strings, with no idempotency key.
            if (row.has("preview_path")) {
                val payable = input("Eligible royalty amount", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                val recovered = input("Already recovered", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                val estimate = text("", 15, false)
                panel.addView(
                    button("Estimate recovery") {
                        val amounts = ApiClient.`object`(
                            "payable", value(payable), "recovered", value(recovered),
                        )
                        task({ api.request("POST", row.optString("preview_path"), amounts, null) }) { result ->
                            estimate.text = getString(
                                R.string.recovery_estimate,
                                result.optString("currency"),
                                result.optString("recovery"),
                                result.optString("payable_after"),
                                result.optString("remaining_cap"),
                            )
                        }
                    },
                )
                panel.addView(estimate)
            }
            val history = row.optJSONArray("history")
            (history?.objects() ?: emptySequence()).forEach { event ->
                panel.addView(text("${label(event.optString("status"))} · ${event.optString("created_at")} UTC", 15, true))
                caseValues(event.optJSONArray("fields"))
            }
            val actions = row.optJSONArray("actions")
            actions?.objects()?.forEach { action ->
                panel.addView(button(action.optString("label")) {
                    page(action.optString("label"), true)
                    panel.addView(text(row.optString("name"), 18, true))
                    caseValues(row.optJSONArray("data"))
                    // The !! cannot fail, because repeat runs zero times when history is null.
                    repeat(history?.length() ?: 0) { caseValues(history!!.optJSONObject(it)?.optJSONArray("fields")) }
                    caseForm(
                        action.optJSONObject("fields"),
                        "$path/${action.optString("id")}",
                        ApiClient.`object`("version", row.optInt("version")),
                        action.optString("label"),
                    ) { caseDetail(slug, id) }
                })
            }
            panel.addView(button("Back to requests") { openModule(slug) })
        }
    }

    /**
     * Null-safe; entries that are not JSON objects are skipped.
     */
    private fun JSONArray?.objects(): Sequence<JSONObject> =
        if (this == null) emptySequence() else (0 until length()).asSequence().mapNotNull(this::optJSONObject)

    private fun caseValues(values: JSONArray?) {
        values ?: return
        for (index in 0 until values.length()) {
            val row = values.optJSONObject(index)
            panel.addView(text("${row.optString("label")} · ${row.optString("value")}", 15, false))
        }
    }

    private fun caseForm(
        fields: JSONObject?,
        path: String,
        base: JSONObject,
        title: String,
        done: Consumer<JSONObject>,
    ) {
        val entries = LinkedHashMap<String, EditText>()
        val checks = LinkedHashMap<String, MaterialCheckBox>()
        val types = LinkedHashMap<String, String>()
        // Cleared so a video picked for an earlier form is not carried into this one.
        videoMaster = null
        fields?.keys()?.forEach { key ->
            val pair = fields.optJSONArray(key) ?: return@forEach
            var hint = pair.optString(0)
            val type = pair.optString(1)
            types[key] = type
            if ("bool" == type) {
                val box = MaterialCheckBox(this).apply { text = hint }
                panel.addView(box)
                checks[key] = box
            } else if ("video-file" == type) {
                // A video-file field adds only a picker button and no entry; the picked file is
                // kept in videoMaster.
                panel.addView(button("Choose MP4 video master") { picker(VIDEO_MASTER, arrayOf("video/mp4")) })
            } else {
                if ("date" == type) hint = "$hint (YYYY-MM-DD)"
                // basis and money allow digits only, decimal also allows a decimal point, and
                // every other type is plain text.
                var kind = if ("basis" == type || "money" == type) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
                if ("decimal" == type) kind = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                val editor = input(hint, "", kind)
                // text fields become multi-line.
                if ("text" == type) {
                    editor.setSingleLine(false)
                    editor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }
                entries[key] = editor
            }
        }
        // One key map per built form, so resubmitting identical values reuses their key.
        val keys = LinkedHashMap<String, String>()
        panel.addView(
            button(title) {
                caseFormSubmit(base, entries, this, types, checks, done, keys, path)
            },
        )
    }
}
