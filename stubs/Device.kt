/*
 * Stand-in for the phone's screen: drives MainActivity under Robolectric as a person would (tap,
 * type, tick, choose, answer a picker) and prints what the screen shows. The console launcher and
 * the tests both use it.
 */
package app.zenbedor.stubs

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.android.okhttp.HttpsHandler
import java.io.File
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer

class Device(val activity: Activity) {
    init {
        androidUrlHandler()
        // Robolectric's media player plays only sources it has been told about: every file the app
        // opens is described as 30 seconds of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
    }

    /** Activities the app started, such as a browser or a share sheet, oldest first. */
    val started = mutableListOf<Intent>()
    private val pickers = mutableListOf<ShadowActivity.IntentForResult>()

    /** Runs the main looper until the app's background job is done and its result is shown. */
    fun settle(): Device {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            looper.idle()
            if (!busy() || System.currentTimeMillis() > deadline) break
            Thread.sleep(5)
        }
        looper.idle()
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult ?: break
            if (next.requestCode >= 0) pickers += next else started += next.intent
        }
        return this
    }

    private fun busy(): Boolean = activity.javaClass.getDeclaredField("busy").let { it.isAccessible = true; it.getBoolean(activity) }

    /** Every shown window, bottom to top: the activity, then any dialog or popup menu. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    private fun root(): View = windows().lastOrNull() ?: activity.window.decorView

    private fun isPopup(window: View) = window.javaClass.name.contains("Popup")

    private fun views(from: View = root()): List<View> {
        if (!from.isShown) return emptyList()
        if (from !is ViewGroup) return listOf(from)
        return listOf(from) + (0 until from.childCount).flatMap { views(from.getChildAt(it)) }
    }

    private fun <T : View> find(type: Class<T>, what: String, test: (T) -> Boolean): T =
        views().filterIsInstance(type).firstOrNull(test) ?: throw IllegalArgumentException("No $what on the screen.\n${screen()}")

    fun field(hint: String): TextInputLayout = find(TextInputLayout::class.java, "field \"$hint\"") { it.hint?.toString() == hint }

    /** Taps a button, a menu item, a tab, a dialog button or a top-bar trigger by its text; the nth when several have it. */
    fun tap(label: String, nth: Int = 1): Device {
        val action = views().filter { view ->
            (view is TextView && view !is EditText && view.text.toString() == label) || view.contentDescription?.toString() == label
        }.mapNotNull { tapAction(it) }.getOrNull(nth - 1) ?: throw IllegalArgumentException("No \"$label\" to tap.\n${screen()}")
        action()
        return settle()
    }

    /** What tapping this view does: its own click, its clickable parent's, or its list row's; null for plain text. */
    private fun tapAction(target: View): (() -> Unit)? {
        var view: View = target
        while (true) {
            val parent = view.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                return { parent.performItemClick(view, position, parent.getItemIdAtPosition(position)) }
            }
            if (view.isClickable) return if (view.isEnabled) ({ view.performClick() }) else null
            view = parent as? View ?: return null
        }
    }

    /** Types into the field whose hint is given, replacing its text. */
    fun type(hint: String, text: String): Device {
        field(hint).editText!!.setText(text)
        return settle()
    }

    /** Ticks (or unticks) the box with the given text. */
    fun tick(label: String): Device {
        find(CheckBox::class.java, "box \"$label\"") { it.text.toString() == label }.performClick()
        return settle()
    }

    /** Chooses an item of the dropdown whose hint is given. */
    fun choose(hint: String, item: String): Device {
        val field = field(hint).editText as AutoCompleteTextView
        val adapter = field.adapter
        val index = (0 until adapter.count).firstOrNull { adapter.getItem(it).toString() == item }
            ?: throw IllegalArgumentException("\"$hint\" has no item \"$item\".\n${screen()}")
        // Only the dropdown's item-click listener is called, with a null parent and view. A real
        // tap on a row of an AutoCompleteTextView dropdown also replaces the field's text with
        // that item and closes the list, so here the text changes only if the listener sets it.
        field.onItemClickListener.onItemClick(null, null, index, index.toLong())
        return settle()
    }

    /** Answers the oldest open document or save-as picker with a file of this machine. */
    fun pick(path: String): Device {
        val request = pickers.removeFirstOrNull() ?: throw IllegalStateException("No picker is open.")
        // The answer is always RESULT_OK and carries a file: URI for a path on this machine.
        // Android's system document pickers answer with a content: URI from a document provider,
        // and a person can also cancel them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path).absoluteFile)))
        return settle()
    }

    /** The text of every view that shows some, in screen order. */
    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /** What a person sees: top bar, page, fields, boxes, buttons, dialog, menu and started activities. */
    fun screen(): String {
        val out = StringBuilder()
        fun describe(from: View, menu: Boolean) {
            for (view in views(from)) {
                when {
                    view is TextInputLayout -> {
                        val edit = view.editText
                        if (edit is AutoCompleteTextView && edit.adapter != null) {
                            val items = (0 until edit.adapter.count).joinToString(" | ") { edit.adapter.getItem(it).toString() }
                            out.append("  dropdown \"${view.hint}\": ${edit.text}   (items: $items)\n")
                        } else out.append("  field \"${view.hint}\": ${edit?.text}\n")
                    }
                    view is EditText -> if (!isInsideField(view)) out.append("  field \"${view.hint}\": ${view.text}\n")
                    view is CheckBox -> out.append("  [${if (view.isChecked) "x" else " "}] ${view.text}\n")
                    view is Button -> out.append("  <${view.text}>${if (view.isEnabled) "" else " (disabled)"}\n")
                    view is BottomNavigationView -> out.append("  bottom bar: " + (0 until view.menu.size()).joinToString(" | ") {
                        view.menu.getItem(it).let { item -> if (item.itemId == view.selectedItemId) "*${item.title}*" else item.title.toString() }
                    } + "\n")
                    view is TextView -> if (view.text.isNotEmpty() && !isInsideField(view)) out.append(if (menu) "  <${view.text}>\n" else "  ${view.text}\n")
                    view is ImageView && view.drawable != null && view.isClickable -> out.append("  <${view.contentDescription}>\n")
                    view is ImageView && view.drawable != null && !isInsideField(view) ->
                        out.append("  [image ${view.contentDescription ?: ""} ${view.drawable.intrinsicWidth}x${view.drawable.intrinsicHeight}]\n")
                }
            }
        }
        windows().forEachIndexed { index, window ->
            out.append(if (index == 0) "=== screen\n" else if (isPopup(window)) "=== menu\n" else "=== dialog\n")
            describe(window, isPopup(window))
        }
        if (playing()) out.append("=== playing audio\n")
        if (pickers.isNotEmpty()) out.append("=== picker open: ${pickers.first().intent.action} ${pickers.first().intent.type ?: ""}\n")
        for (intent in started) out.append("=== started: ${describe(intent)}\n")
        return out.toString()
    }

    /** Whether the app's media player is playing, as the phone's speaker would tell. */
    fun playing(): Boolean = activity.javaClass.declaredFields.filter { it.type == MediaPlayer::class.java }.any { field ->
        field.isAccessible = true
        (field.get(activity) as MediaPlayer?)?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } == true
    }

    private fun isInsideField(view: View): Boolean {
        var parent = view.parent
        while (parent is View) {
            if (parent is TextInputLayout || parent is BottomNavigationView) return true
            parent = parent.parent
        }
        return false
    }

    companion object {
        /**
         * On a phone, HttpURLConnection comes from Android's own URL handler; the JVM that hosts
         * Robolectric has its own, which differs (it can't read a 401 answer to a streamed body).
         * Android's handler from android-all is installed once per JVM.
         */
        fun androidUrlHandler() {
            if (System.getProperty("stub.url-handler") != null) return
            System.setProperty("stub.url-handler", "android")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") HttpsHandler() else null }
        }

        fun describe(intent: Intent): String {
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            if (inner != null) return "chooser for " + describe(inner)
            return listOfNotNull(intent.action, intent.data?.toString(), intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text: $it" }).joinToString(" ")
        }
    }
}
