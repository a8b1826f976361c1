/*
 * Reads legal-pages.json from the app assets and maps its top-level JSON array into LegalPage
 * objects, keeping the file's order for pages and sections.
 */
package app.zenbedor.client

import android.content.Context
import org.json.JSONArray

object LegalPages {
    fun load(context: Context): List<LegalPage> {
        // use closes the asset reader even if reading fails; a missing asset makes open throw.
        val raw = context.assets.open("legal-pages.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(raw)
        // The get calls throw on a missing key or index, so one malformed entry fails the whole
        // load.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val secs = o.getJSONArray("sections")
            LegalPage(
                id = o.getString("id"),
                title = o.getString("title"),
                intro = o.getString("intro"),
                sections = (0 until secs.length()).map { j ->
                    // Each section is stored as a [heading, body] pair.
                    val pair = secs.getJSONArray(j)
                    LegalSection(pair.getString(0), pair.getString(1))
                },
            )
        }
    }
}
