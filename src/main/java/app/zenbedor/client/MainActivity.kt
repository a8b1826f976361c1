package app.zenbedor.client

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.function.Consumer
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private companion object {
        const val AUDIO = 10
        const val ARTWORK = 11
        const val STATEMENT_CSV = 13
        const val MASTERING_AUDIO = 14
        const val VIDEO_MASTER = 15
    }

    private var artwork: Uri? = null
    private var audio: Uri? = null
    private var session: ApiClient? = null
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var busy = false
    private var masteringAudio: Uri? = null
    private lateinit var picked: TextView
    private var previewAudio: File? = null
    private var previewPlayer: MediaPlayer? = null
    private var previewReady = false
    private var statementCsv: Uri? = null
    private var vaultToSave: JSONObject? = null
    private var vaultWorkspace: String? = null
    private var videoMaster: Uri? = null
    private var workspaces: JSONArray? = null
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    // One document picker per file kind; a picked document is handed on with its kind.
    private val documentPickers: Map<Int, ActivityResultLauncher<Intent>> =
        listOf(AUDIO, ARTWORK, STATEMENT_CSV, MASTERING_AUDIO, VIDEO_MASTER).associateWith { kind ->
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    // Cancelled picks and results without a document URI are ignored.
                    result.data?.data?.let { documentPicked(kind, it) }
                }
            }
        }

    private val vaultDestination: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val asset = vaultToSave
            val workspace = vaultWorkspace
            vaultToSave = null
            vaultWorkspace = null
            val destination = result.data?.data
            if (result.resultCode == RESULT_OK && destination != null && session != null && workspace != null) {
                downloadVault(destination, asset, workspace)
            }
        }

    /**
     * Throws IllegalStateException when called with no session.
     */
    private val api: ApiClient get() = checkNotNull(session)
    private val legalPages by lazy { LegalPages.load(this) }

    override fun onCreate(state: Bundle?) {
        // The theme must be set before super.onCreate so the first views are inflated with it.
        setTheme(R.style.AppTheme)
        super.onCreate(state)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Drop cached release and review assets older than an hour.
        cacheDir.listFiles { _, name ->
            (name.startsWith("release-") || name.startsWith("review-")) && name.endsWith(".asset")
        }?.forEach { if (it.lastModified() < System.currentTimeMillis() - 3_600_000) it.delete() }

        loginPage()
    }

    override fun onDestroy() {
        // Interrupts the running job and discards queued ones. Results that arrive later are
        // dropped by the isDestroyed checks in task.
        worker.shutdownNow()
        clearPreview()
        super.onDestroy()
    }

    override fun onStop() {
        // previewReady is tested first, so isPlaying is never called on a player that has not
        // finished preparing.
        previewPlayer?.takeIf { previewReady && it.isPlaying }?.pause()
        super.onStop()
    }

    private fun clearPreview() {
        // The player is released before its backing file is deleted.
        previewPlayer?.release()
        previewPlayer = null
        previewReady = false
        previewAudio?.delete()
        previewAudio = null
    }

    /**
     * Converts dp to pixels, for example 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun page(title: String, signedIn: Boolean) {
        // Any preview belongs to the page being replaced, so it is stopped and its file removed on
        // every page change.
        clearPreview()
        val shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(themeColor(com.google.android.material.R.attr.colorSurface))

            // Edge-to-edge drawing is enabled in onCreate, so the shell pads itself for the bars,
            // the cutout and the keyboard. Returning CONSUMED stops children from applying the
            // same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, bars ->
                val insets = bars.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime(),
                )
                view.updatePadding(
                    left = insets.left,
                    top = insets.top,
                    right = insets.right,
                    bottom = insets.bottom,
                )
                WindowInsetsCompat.CONSUMED
            }
        }
        shell.addView(topBar(signedIn))

        val scroll = ScrollView(this).apply { isFillViewport = true }
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(24))
        }
        scroll.addView(panel)
        // Width -1 is MATCH_PARENT. Height 0 with weight 1 lets the scroll area take whatever
        // space the top and bottom bars leave.
        shell.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        panel.addView(text(title, 28, true).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        })

        status = text("", 14, false).apply {
            setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
            // A screen reader announces status updates when they are set.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        panel.addView(status)
        if (signedIn) shell.addView(bottomBar(title))
        setContentView(shell)
        // The new shell has not seen insets yet, so they are requested again after it is attached.
        ViewCompat.requestApplyInsets(shell)
    }

    private fun themeColor(attr: Int) = MaterialColors.getColor(this, attr, Color.BLACK)

    private fun topBar(signedIn: Boolean) = MaterialToolbar(this).apply {
        title = getString(R.string.app_name)
        isTitleCentered = true
        minimumHeight = dp(56)
        setBackgroundColor(themeColor(com.google.android.material.R.attr.colorSurfaceContainer))
        setTitleTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
        if (signedIn) {
            setNavigationIcon(R.drawable.ic_hamburger)
            setNavigationIconTint(themeColor(com.google.android.material.R.attr.colorOnSurface))
            setNavigationContentDescription(R.string.open_navigation_menu)
            setNavigationOnClickListener { if (!busy) navigationMenu(this) }
            val accountTrigger = AppCompatImageButton(context).apply {
                id = R.id.action_account_menu
                contentDescription = getString(R.string.open_account_menu)
                setImageResource(R.drawable.ic_hamburger)
                imageTintList = ColorStateList.valueOf(
                    themeColor(com.google.android.material.R.attr.colorOnSurface),
                )
                val feedback = TypedValue()
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    feedback,
                    true,
                )
                setBackgroundResource(feedback.resourceId)
                scaleType = ImageView.ScaleType.CENTER
                setOnClickListener {
                    if (!busy) accountMenu(it)
                }
            }
            // A 48 dp square keeps the trigger at the minimum touch-target size.
            addView(
                accountTrigger,
                Toolbar.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.CENTER_VERTICAL),
            )
        }
    }

    private fun bottomBar(title: String) = BottomNavigationView(this).apply {
        labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
        menu.add(0, R.id.navigation_home, 0, "Home").setIcon(R.drawable.ic_nav_home)
        menu.add(0, R.id.navigation_releases, 1, "Releases").setIcon(R.drawable.ic_nav_releases)
        menu.add(0, R.id.navigation_modules, 2, "Modules").setIcon(R.drawable.ic_nav_modules)
        menu.add(0, R.id.navigation_profile, 3, "Profile").setIcon(R.drawable.ic_nav_profile)
        // The tab is chosen from the page title, and any title not listed marks Modules. This is
        // set before the listener is attached, so it does not navigate.
        selectedItemId = when (title) {
            "Dashboard" -> R.id.navigation_home
            "Music Release",
            "Submit release for review",
            "Store delivery status",
            "Independent release review",
            "Review release",
            -> R.id.navigation_releases
            "Profile" -> R.id.navigation_profile
            else -> R.id.navigation_modules
        }
        setOnItemSelectedListener { item ->
            if (busy) return@setOnItemSelectedListener false
            when (item.itemId) {
                R.id.navigation_home -> dashboard()
                R.id.navigation_releases -> openModule("music-release")
                R.id.navigation_modules -> modules()
                R.id.navigation_profile -> profile()
                else -> return@setOnItemSelectedListener false
            }
            true
        }
    }

    private fun text(value: String, size: Int, strong: Boolean): TextView = MaterialTextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
        setPadding(0, dp(6), 0, dp(6))
        if (strong) setTypeface(null, android.graphics.Typeface.BOLD)
    }

    private fun button(label: String, action: () -> Unit) =
        actionButton(label, com.google.android.material.R.attr.materialButtonOutlinedStyle, action)

    private fun primaryButton(label: String, action: () -> Unit) =
        actionButton(label, com.google.android.material.R.attr.materialButtonStyle, action)

    private fun actionButton(label: String, style: Int, action: () -> Unit) =
        MaterialButton(this, null, style).apply {
            text = label
            isAllCaps = false
            minimumHeight = dp(48)
            setOnClickListener { if (!busy) action() }
        }

    private fun summaryCard(label: String, value: String) {
        val card = MaterialCardView(this).apply {
            setCardBackgroundColor(themeColor(com.google.android.material.R.attr.colorSurfaceContainer))
            cardElevation = 0f
            radius = dp(16).toFloat()
            strokeColor = themeColor(com.google.android.material.R.attr.colorOutlineVariant)
            strokeWidth = dp(1)
        }
        card.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(10), dp(16), dp(10))
                addView(text(label, 15, true))
                addView(text(value, 20, false))
            },
        )
        panel.addView(
            card,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) },
        )
    }

    private fun input(label: String, value: String, type: Int): EditText {
        val layout = TextInputLayout(this).apply {
            hint = label
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        }
        // Built with the layout's context so the field takes the TextInputLayout's styling.
        val field = TextInputEditText(layout.context).apply {
            id = View.generateViewId()
            isSingleLine = true
            inputType = type
            setText(value)
            textSize = 16f
            minimumHeight = dp(48)
        }
        layout.addView(field, LinearLayout.LayoutParams(-1, -2))
        panel.addView(
            layout,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )
        return field
    }

    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>,
    ) {
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            // The first item is preselected. With an empty list nothing is selected and
            // selectedIndex stays -1.
            select(0)
        }

        fun select(index: Int) {
            // Out-of-range indices are ignored, so selectedIndex is always -1 or a valid position.
            if (index < 0 || index >= items.size) return
            selectedIndex = index
            // false suppresses filtering, so the dropdown keeps offering every item after a
            // selection.
            field.setText(items[index], false)
        }
    }

    private fun choices(label: String, names: ArrayList<String>): Dropdown {
        val layout = TextInputLayout(
            this,
            null,
            com.google.android.material.R.attr.textInputOutlinedExposedDropdownMenuStyle,
        ).apply {
            hint = label
        }
        val field = MaterialAutoCompleteTextView(layout.context).apply {
            id = View.generateViewId()
            // No input type and no key listener make the field pick-only, so text cannot be typed.
            inputType = InputType.TYPE_NULL
            setKeyListener(null)
            minimumHeight = dp(48)
            setSimpleItems(names.toTypedArray())
        }
        layout.addView(field, LinearLayout.LayoutParams(-1, -2))
        panel.addView(
            layout,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )
        return Dropdown(field, names.toList())
    }

    /**
     * Runs one job at a time on the single worker thread. A second call while busy is dropped
     * silently, not queued. Buttons, menus and the bottom bar check the same flag, so the UI
     * ignores input until the job finishes.
     */
    private fun <T> task(work: Callable<T>, complete: Consumer<T>) {
        if (busy) return
        busy = true
        status.setText(R.string.operation_working)
        worker.execute {
            try {
                val result = work.call()
                runOnUiThread {
                    // The job may finish after the activity is gone, because shutdownNow only
                    // interrupts it. Views are then not touched, and busy stays set.
                    if (isDestroyed) return@runOnUiThread
                    busy = false
                    status.text = ""
                    complete.accept(result)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    busy = false
                    // A 401 goes back to the login page only while a session exists, so a failed
                    // sign-in stays on its own page. The message is set after the page switch, so
                    // it lands in whichever status view is current then.
                    if (error is ApiClient.Failure && error.status == 401 && session != null)
                        loginPage()
                    status.text = error.message ?: "The request could not be completed."
                }
            }
        }
    }
}
