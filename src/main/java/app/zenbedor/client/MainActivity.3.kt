package app.zenbedor.client

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout

    // Shows the signed-in profile and its rights; the name can be edited with the
    // edit_own_profile or platform_admin right.
    private fun profile() {
        page("Profile", true)
        panel.addView(button(getString(R.string.delete_account_title)) {
            // legalPages must contain an entry with id "account-deletion"; first() throws
            // NoSuchElementException otherwise.
            val policy = legalPages.first { it.id == "account-deletion" }
            showLegalPage(policy, api.origin) { profile() }
        })
        task({ api.get("/api/v1/profile/summary") }) { data ->
            panel.addView(text(data.optString("email"), 17, true))
            panel.addView(text(data.optString("workspace") + " · " + data.optString("role"), 16, false))
            val permissions = data.optJSONArray("permissions")
            val assigned = buildList {
                // A missing permissions array gives an empty list, which shows the "No module
                // rights assigned" text.
                repeat(permissions?.length() ?: 0) { add(permissions?.optString(it).orEmpty()) }
            }
            panel.addView(text("Assigned rights", 17, true))
            panel.addView(text(assigned.ifEmpty { listOf("No module rights assigned") }.joinToString(", ").replace('_', ' '), 15, false))
            // This check uses the raw right names; the underscore replacement above changes only
            // the displayed text.
            if ("edit_own_profile" in assigned || "platform_admin" in assigned) {
                val first = input("First name", data.optString("first_name"), InputType.TYPE_CLASS_TEXT)
                val last = input("Last name", data.optString("last_name"), InputType.TYPE_CLASS_TEXT)
                // One key per rendered form, so repeated saves are sent as the same command.
                val key = UUID.randomUUID().toString()
                panel.addView(button("Save name") {
                    val body = ApiClient.`object`("first_name", value(first), "last_name", value(last))
                    // On success the page is rebuilt, so the next form gets a fresh key.
                    task({ api.command("/api/v1/profile/details", body, key) }) { profile() }
                })
            }
        }
    }

    // Lists all modules with a search field; modules that are not implemented yet are disabled.
    private fun modules() {
        page("Modules", true)
        task({ api.get("/api/v1/modules").getJSONArray("data") }) { data ->
            val query = input("Find a module", "", InputType.TYPE_CLASS_TEXT)
            val empty = text("No matching modules.", 15, false)
            panel.addView(empty)
            val items = mutableListOf<Pair<String, MaterialButton>>()
            repeat(data.length()) { index ->
                val item = data.getJSONObject(index)
                val name = item.getString("name")
                val slug = item.getString("slug")
                val implemented = item.optBoolean("implemented")
                val label = if (implemented) name else "$name · Planned"
                val row = button(label) { openModule(slug) }
                row.isEnabled = implemented
                row.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                panel.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
                // The search text joins name and slug, so slug "time-off" also matches the query
                // "time off".
                items += "$name ${slug.replace('-', ' ')}" to row
            }
            query.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = filterModules(items, empty, value?.toString().orEmpty())
                override fun afterTextChanged(value: android.text.Editable?) = Unit
            })
            filterModules(items, empty, "")
        }
    }

    // Shows only rows whose search text contains every whitespace-separated term, ignoring case.
    private fun filterModules(items: List<Pair<String, MaterialButton>>, empty: TextView, value: String) {
        // A blank query leaves no terms, because splitting an empty string yields one blank entry,
        // which is filtered out.
        val terms = value.trim().split(Regex("\\s+")).filter(String::isNotBlank)
        var matches = 0
        items.forEach { (search, row) ->
            val visible = terms.all { search.contains(it, ignoreCase = true) }
            row.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) matches += 1
        }
        // The empty label was added before the rows, so it sits above the list and shows only when
        // nothing matches.
        empty.visibility = if (matches == 0) View.VISIBLE else View.GONE
    }

    // Looks up one module by its slug.
    private fun module(slug: String): JSONObject {
        val modules = api.get("/api/v1/modules").getJSONArray("data")
        // Throws IOException when no module has this slug.
        for (index in 0 until modules.length()) if (slug == modules.getJSONObject(index).getString("slug")) return modules.getJSONObject(index)
        throw IOException("Module unavailable.")
    }

    // Opens a module from its first page.
    private fun openModule(slug: String) {
        openModule(slug, "")
    }
}
