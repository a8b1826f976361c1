/*
 * Ties a text field's edits to module filtering; only onTextChanged acts, while the before and
 * after callbacks do nothing.
 */
package app.zenbedor.client

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/**
 * Reruns filterModules with the same items and empty-state view on every edit.
 */
private class ModulesFilterWatcher(
    private val items: List<Pair<String, MaterialButton>>,
    private val empty: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each change passes the full current text, with a null sequence sent as an empty string,
        // together with the same items and empty view.
        filterModules(items, empty, s?.toString().orEmpty())
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
