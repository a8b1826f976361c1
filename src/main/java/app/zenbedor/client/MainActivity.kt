/*
 * A single Android activity that serves as the whole client for a music platform's HTTP API. It
 * runs sign-in, workspace choice, module record lists and the per-module workflows, building every
 * screen in code. Each screen function calls page to replace the window content, then appends
 * views to the fresh panel, loads data through task and fills the panel in task's UI-thread
 * callback. Buttons, menus and the bottom bar re-enter other screen functions, so navigation is a
 * chain of calls with no back stack. The busy flag, the session and the picked-document fields are
 * shared by all screens. Requests run one at a time on a single background thread.
 */
package app.zenbedor.client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_VARIATION_URI
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.function.Consumer
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds all client state in fields and keeps no fragments, so a screen exists only as the views
 * appended to the current panel. Leaving a screen means calling another screen function, which
 * discards the old views and any form values typed into them.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The Int constants are only keys: picker looks up a launcher by them and documentPicked
     * branches on them. The string constants are compared with LegalPage.id values.
     */
    private companion object {
        /**
         * Each kind constant must also be listed in the documentPickers registration, or getValue
         * in picker throws for it.
         */
        const val AUDIO = 10
        const val ARTWORK = 11
        const val STATEMENT_CSV = 13
        const val MASTERING_AUDIO = 14
        const val VIDEO_MASTER = 15
        /**
         * These ids pick which legal pages get the deletion request button and which web page link
         * is offered, and profile finds the deletion policy page by the first one.
         */
        private const val LEGAL_ACCOUNT_DELETION = "account-deletion"; private const val LEGAL_PRIVACY = "privacy"; private const val LEGAL_SUPPORT = "support"
    }

    /**
     * Set by documentPicked for the ARTWORK kind and cleared each time submitPage opens, so a pick
     * from an earlier release does not carry over.
     */
    private var artwork: Uri? = null
    private var audio: Uri? = null
    /**
     * Null while signed out. loginPage clears it, and only a successful sign-in on the login page
     * sets it, so a null session means the app is on a sign-in or invitation screen.
     */
    private var session: ApiClient? = null
    /**
     * Replaced by every page call. All view helpers append to whatever panel is current, so page
     * has to run before a screen adds its first view.
     */
    private lateinit var panel: LinearLayout
    /**
     * The live-region text under each page title; task writes progress and errors here, and
     * screens write validation messages. Like panel, it is replaced by each page call.
     */
    private lateinit var status: TextView
    /**
     * True while a task is running. Every button, menu entry and bottom bar item checks it, and
     * task itself returns at once when it is set, so only one request is ever in flight.
     */
    private var busy = false
    /**
     * The audio document chosen on the mastering screen. masteringUpload clears it when it opens,
     * so every request or delivery needs a fresh pick.
     */
    private var masteringAudio: Uri? = null
    /**
     * Points at the file status line of the most recent submitPage. showPicked writes to it, even
     * after the user has left that screen.
     */
    private var picked: TextView? = null
    /**
     * Temporary audio file for the review preview. It lives until clearPreview deletes it, which
     * page triggers, so changing screens always drops it.
     */
    private var previewAudio: File? = null
    private var previewPlayer: MediaPlayer? = null
    /**
     * Becomes true only in the player's prepared callback. Play or pause and onStop check it
     * before they touch the player.
     */
    private var previewReady = false
    private var statementCsv: Uri? = null
    /**
     * Holds the row to save while the system create-document screen is open. The result callback
     * reads both vault fields and clears them.
     */
    private var vaultToSave: JSONObject? = null
    private var vaultWorkspace: String? = null
    /**
     * The MP4 chosen for a case form. caseForm clears it whenever it builds a form, so a video
     * picked for another request is never uploaded.
     */
    private var videoMaster: Uri? = null
    /**
     * Set only after a sign-in or an invitation acceptance succeeds. chooseWorkspace reads it with
     * no check, so it must not be called before one of those has completed.
     */
    private lateinit var workspaces: JSONArray
    /**
     * One thread, so queued work runs in submission order. task also refuses new work while busy,
     * so in practice only one job is ever waiting or running.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    // One document picker per file kind; a picked document is handed on with its kind.
    private val documentPickers: Map<Int, ActivityResultLauncher<Intent>> =
        listOf(AUDIO, ARTWORK, STATEMENT_CSV, MASTERING_AUDIO, VIDEO_MASTER).associateWith { kind ->
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    // Only a successful result with a document Uri reaches documentPicked. A
                    // cancelled picker leaves the previously chosen document in place.
                    result.data?.data?.let { documentPicked(kind, it) }
                }
            }
        }

    /**
     * Completes the save flow started by saveVaultFile. It runs once the user has picked a
     * destination document, or has cancelled.
     */
    private val vaultDestination: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val asset = vaultToSave
            val workspace = vaultWorkspace
            // Both fields are cleared before the result is checked, so a cancelled or failed pick
            // cannot leave an old asset behind for a later save.
            vaultToSave = null
            vaultWorkspace = null
            val destination = result.data?.data
            // A session check is needed because the user may have signed out while the system
            // picker was open. The workspace comparison happens later, in downloadVault.
            if (result.resultCode == RESULT_OK && destination != null && session != null && workspace != null) {
                downloadVault(destination, asset, workspace)
            }
        }

    /**
     * Throws IllegalStateException when the session is null. Code reaches it only from signed-in
     * screens, or from workers started while a session existed.
     */
    private val api: ApiClient get() = checkNotNull(session)
    // Screens written against the property's Java getter call it by that name.
    @JvmName("requireApi") private fun getApi(): ApiClient = api
    /**
     * Loaded on first use, from the legal center, a legal page or the profile's delete-account
     * button, and then kept for the activity's lifetime.
     */
    private val legalPages by lazy { LegalPages.load(this) }

    override fun onCreate(state: Bundle?) {
        // The theme is applied before the superclass call so that everything created later,
        // including the Material widgets built in code, takes its attributes.
        setTheme(R.style.AppTheme)
        super.onCreate(state)
        // Turns off system-window fitting so the app draws behind the status and navigation bars.
        // The insets listener that page installs then pads the content back inside them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Drop cached release and review assets older than an hour.
        cacheDir.listFiles { _, name ->
            (name.startsWith("release-") || name.startsWith("review-")) && name.endsWith(".asset")
        }?.forEach { if (it.lastModified() < System.currentTimeMillis() - 3_600_000) it.delete() }

        // Every launch, and every recreation of the activity, starts at the login screen. No
        // session or screen is kept in the Bundle.
        loginPage()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running job. If that job still posts a result, task's
        // isDestroyed checks stop it from touching views.
        worker.shutdownNow()
        // Releases the media player and deletes the preview file, so neither outlives the
        // activity.
        clearPreview()
        super.onDestroy()
    }

    override fun onStop() {
        // Pauses only a player that has finished preparing and is playing. The previewReady check
        // keeps an unprepared player from being queried. Playback does not resume on its own after
        // the pause.
        previewPlayer?.takeIf { previewReady && it.isPlaying }?.pause()
        super.onStop()
    }

    /**
     * Releases the player before deleting its data file, and resets previewReady so a later tap
     * downloads a fresh preview rather than using a dead player.
     */
    private fun clearPreview() {
        previewPlayer?.release()
        previewPlayer = null
        previewReady = false
        previewAudio?.delete()
        previewAudio = null
    }

    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest whole pixel.
     * For example, 16 at density 2.75 gives 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Builds a fresh window: the top bar, a scrolling panel with the title and status line, and
     * the bottom bar when signedIn is true. It replaces the whole content view, so nothing from
     * the previous screen survives, including any running preview, which it clears first.
     */
    private fun page(title: String, signedIn: Boolean) {
        clearPreview()
        val shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(themeColor(com.google.android.material.R.attr.colorSurface))

            // Pads the whole shell by the union of system bars, display cutout and keyboard
            // insets. Returning CONSUMED stops children from applying the same insets again, which
            // would double the padding.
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
        // Gives the scroll view zero height with weight 1, so it takes exactly the space left
        // between the top bar and the bottom bar.
        shell.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        panel.addView(text(title, 28, true).apply {
            // The title is marked as an accessibility heading only on API 28 and above, where that
            // property exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        })

        status = text("", 14, false).apply {
            setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
            // A screen reader announces status updates when they are set.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        panel.addView(status)
        // The bottom bar is added after the scroll view, so it sits below the content. Signed-out
        // screens have no bottom bar.
        if (signedIn) shell.addView(bottomBar(title))
        setContentView(shell)
        // Asks for insets right away so the new shell is padded correctly on its first layout, not
        // only after the next inset change.
        ViewCompat.requestApplyInsets(shell)
    }

    /**
     * Resolves a theme colour attribute, falling back to black when the theme does not define it.
     */
    private fun themeColor(attr: Int) = MaterialColors.getColor(this, attr, Color.BLACK)

    /**
     * Builds the app bar. Signed-in screens get two triggers: a navigation icon on the left that
     * opens the section menu and an image button on the right that opens the account menu. Both
     * ignore taps while busy.
     */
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
                // Resolves the theme's borderless selectable background so the account button
                // shows touch feedback without a visible box.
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
            // Toolbar layout params with END gravity place the 48 dp account button at the far
            // right edge of the bar.
            addView(
                accountTrigger,
                Toolbar.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.CENTER_VERTICAL),
            )
        }
    }

    /**
     * Builds the four-tab bar. The highlighted tab is derived from the page title, not from the
     * screen that was opened. For example, the title Wallet is not listed, so it selects Modules,
     * and Dashboard selects Home.
     */
    private fun bottomBar(title: String) = BottomNavigationView(this).apply {
        labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
        menu.add(0, R.id.navigation_home, 0, "Home").setIcon(R.drawable.ic_nav_home)
        menu.add(0, R.id.navigation_releases, 1, "Releases").setIcon(R.drawable.ic_nav_releases)
        menu.add(0, R.id.navigation_modules, 2, "Modules").setIcon(R.drawable.ic_nav_modules)
        menu.add(0, R.id.navigation_profile, 3, "Profile").setIcon(R.drawable.ic_nav_profile)
        // selectedItemId is set before the listener is attached, so marking the current tab does
        // not fire a navigation and reload the screen.
        selectedItemId = when (title) {
            "Dashboard" -> R.id.navigation_home
            "Music release",
            "Submit release for review",
            "Store delivery status",
            "Independent release review",
            "Review release",
            -> R.id.navigation_releases
            "Profile" -> R.id.navigation_profile
            else -> R.id.navigation_modules
        }
        // Returning false while busy leaves the highlight where it was, so the bar keeps showing
        // the tab whose screen is actually displayed.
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

    /**
     * Creates a themed text view with vertical padding; strong switches it to bold. The size is in
     * scaled pixels because textSize takes sp.
     */
    private fun text(value: String, size: Int, strong: Boolean): TextView = MaterialTextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
        setPadding(0, dp(6), 0, dp(6))
        if (strong) setTypeface(null, android.graphics.Typeface.BOLD)
    }

    /**
     * Outlined secondary button. Its click is ignored while a task is running, as with every
     * button built through actionButton.
     */
    private fun button(label: String, action: () -> Unit) =
        actionButton(label, com.google.android.material.R.attr.materialButtonOutlinedStyle, action)

    private fun primaryButton(label: String, action: () -> Unit) =
        actionButton(label, com.google.android.material.R.attr.materialButtonStyle, action)

    /**
     * Applies the given style attribute through the three-argument constructor, so outlined and
     * filled buttons share the same sizing and the same busy guard.
     */
    private fun actionButton(label: String, style: Int, action: () -> Unit) =
        MaterialButton(this, null, style).apply {
            text = label
            isAllCaps = false
            minimumHeight = dp(48)
            setOnClickListener { if (!busy) action() }
        }

    /**
     * Appends a bordered card with a bold label above a larger value line, with a 10 dp gap below
     * each card.
     */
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

    /**
     * Wraps a text field in an outlined layout, appends it to the current panel with an 8 dp top
     * margin and returns the field so the caller can read it later through value.
     */
    private fun input(label: String, value: String, type: Int): EditText {
        val layout = TextInputLayout(this).apply {
            hint = label
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        }
        // The field is created from the layout's context so it takes the styling that the outlined
        // layout applies.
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

    /**
     * Tracks the chosen position, because the field itself holds only the shown text. Callers use
     * selectedIndex to index parallel value arrays built in the same order as the labels.
     */
    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>,
    ) {
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, index, _ -> select(index) }
            // Preselects the first entry. With an empty list this call is ignored and
            // selectedIndex stays at -1.
            select(0)
        }

        fun select(index: Int) {
            // Out-of-range indexes are ignored, so the previous selection stays.
            if (index < 0 || index >= items.size) return
            selectedIndex = index
            // Passing false to setText stops the auto-complete from filtering the list down to the
            // chosen text, so every option stays visible when the menu reopens.
            field.setText(items[index], false)
        }
    }

    /**
     * Appends an exposed dropdown with the given labels and returns a Dropdown already set to the
     * first label.
     */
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
            // With TYPE_NULL and no key listener the field cannot be typed into, so the value can
            // only change through a list selection.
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
     * Runs work on the worker thread and complete on the UI thread. While busy it drops new calls
     * without any message. It sets busy and shows the working text, then clears both on success
     * before complete runs, so complete can start another task. Any exception from work ends up as
     * status text.
     */
    private fun <T> task(work: Callable<T>, complete: Consumer<T>) {
        if (busy) return
        busy = true
        status.setText(R.string.operation_working)
        worker.execute {
            try {
                val result = work.call()
                runOnUiThread {
                    // After the activity is destroyed, results and errors are discarded. busy is
                    // not reset then, and the activity is not used again.
                    if (isDestroyed) return@runOnUiThread
                    busy = false
                    status.text = ""
                    complete.accept(result)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    busy = false
                    // A 401 sends the user back to sign in only when a session exists. A failed
                    // sign-in, which runs with a null session, stays on the same form with the
                    // error shown.
                    if (error is ApiClient.Failure && error.status == 401 && session != null)
                        loginPage()
                    // This runs after loginPage, so the message lands on the new login screen's
                    // status line. It falls back to a fixed sentence when the exception has no
                    // message.
                    status.text = error.message ?: "The request could not be completed."
                }
            }
        }
    }

    /**
     * Clears the session and shows the sign-in form. The server field is filled from the argument
     * when given, otherwise from the last saved origin, otherwise left empty.
     */
    private fun loginPage(server: String? = null) {
        session = null
        page("Sign in", false)
        panel.addView(text("Use the HTTPS address of your music platform and your existing account.", 16, false))
        val serverInput = input("Server address", server ?: getPreferences(MODE_PRIVATE).getString("server", "").orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val email = input("Email", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = input("Password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        panel.addView(primaryButton("Sign in") {
            // The password is read and then wiped from the field before the request starts, so it
            // is not left on screen after a failure.
            val server = value(serverInput); val login = value(email); val secret = password.text.toString(); password.setText("")
            // On the worker it builds a client from the typed address, signs in, then loads the
            // workspace list. Both results are returned in one array, because task hands a single
            // value to its callback.
            task({ ApiClient(server).also { client -> client.login(login, secret) }.let { client -> arrayOf(client, client.get("/api/v1/workspaces").getJSONArray("data")) } }) { result ->
                session = result[0] as ApiClient; workspaces = result[1] as JSONArray
                // Saves the client's origin rather than the raw text, so the next sign-in form
                // shows that normalized address.
                getPreferences(MODE_PRIVATE).edit { putString("server", api.origin) }
                chooseWorkspace()
            }
        })
        panel.addView(button("Accept workspace invitation") { acceptInvitation(value(serverInput)) })
        // The address is captured when the button is tapped, so returning from the legal center
        // refills the field with what the user had typed.
        panel.addView(button(getString(R.string.legal_center_title)) { val serverAddress = value(serverInput); legalCenter(serverAddress) { loginPage(serverAddress) } })
    }

    /**
     * Serves two cases. Signed out, it creates an account from an invitation with a new password.
     * Signed in, the current account joins the workspace, and no password field is shown.
     */
    private fun acceptInvitation(server: String) {
        val signedIn = session
        page("Accept workspace invitation", signedIn != null)
        panel.addView(text("Paste the invitation code. Existing accounts can accept from the signed-in menu.", 15, false))
        val code = input("Invitation code", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val password = if (signedIn == null) input("New account password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) else null
        panel.addView(primaryButton("Join workspace") {
            // Accepts either a bare code or a full invitation link. For a link, the text after
            // #invite= is URL-decoded; for example ...#invite=abc%2B1 becomes abc+1.
            val invitation = value(code).let { raw -> if ("#invite=" in raw) Uri.decode(raw.substringAfter("#invite=")) else raw }
            val newPassword = password?.text?.toString().orEmpty()
            password?.setText("")
            // A signed-out accept sends an empty password string only when no field exists, which
            // is the signed-in case. Only a signed-in accept refetches workspaces; the signed-out
            // path returns null.
            task({ val client = signedIn ?: ApiClient(server); client.acceptInvitation(invitation, newPassword); if (signedIn != null) client.get("/api/v1/workspaces").getJSONArray("data") else null }) { available ->
                if (signedIn == null) { getPreferences(MODE_PRIVATE).edit { putString("server", server) }; loginPage(); status.setText(R.string.invitation_accepted_sign_in) } else { workspaces = requireNotNull(available); chooseWorkspace() }
            }
        })
        panel.addView(button("Back") { if (signedIn == null) loginPage() else chooseWorkspace() })
    }

    /**
     * Needs workspaces to have been loaded. With none, it offers only the legal center, invitation
     * and sign-out, without navigation bars. With exactly one, it selects that workspace and opens
     * the dashboard directly. With more, it lists one button per workspace, showing name and role.
     */
    fun chooseWorkspace() {
        if (workspaces.length() == 0) {
            page("Choose workspace", false); status.setText(R.string.no_active_workspace)
            panel.addView(button(getString(R.string.legal_center_title)) { legalCenter(api.origin) { chooseWorkspace() } })
            panel.addView(button("Accept workspace invitation") { acceptInvitation(api.origin) })
            panel.addView(button("Sign out", ::logout)); return
        }
        // Setting api.workspace here is what gives later requests their workspace. The dashboard
        // opens with no list shown at all.
        if (workspaces.length() == 1) { api.workspace = workspaces.optJSONObject(0).optString("id"); dashboard(); return }
        page("Choose workspace", false)
        panel.addView(button(getString(R.string.legal_center_title)) { legalCenter(api.origin) { chooseWorkspace() } })
        for (index in 0 until workspaces.length()) { val value = workspaces.optJSONObject(index); panel.addView(button("${value.optString("name")} · ${value.optString("role_key")}") { api.workspace = value.optString("id"); dashboard() }) }
        panel.addView(button("Sign out", ::logout))
    }

    /**
     * Captures the client before starting, then returns to the login form only after the server
     * call succeeds. On failure the user stays signed in on the current screen with the error
     * shown.
     */
    fun logout() { val client = api; task({ client.logout(); true }) { loginPage() } }

    private fun navigationMenu(anchor: View) = showMenu(anchor, Gravity.START,
        "Dashboard" to { dashboard() },
        "Music releases" to { openModule("music-release") },
        "All modules" to { modules() },
        "Wallet" to { openModule("wallet") })

    private fun accountMenu(anchor: View) = showMenu(anchor, Gravity.END,
        "Switch workspace" to { chooseWorkspace() },
        "Profile" to { profile() },
        "Release review" to { reviews() },
        getString(R.string.legal_center_title) to { legalCenter(api.origin) { profile() } },
        "Accept workspace invitation" to { acceptInvitation(api.origin) },
        "Sign out" to { logout() })

    /**
     * Each menu item's id is its index in entries, so the click handler finds the action by that
     * id. Taps made while busy are ignored, but the menu still reports them as handled.
     */
    private fun showMenu(anchor: View, gravity: Int, vararg entries: Pair<String, () -> Unit>) {
        PopupMenu(this, anchor, gravity).apply {
            entries.forEachIndexed { index, (title) -> menu.add(Menu.NONE, index, index, title) }
            setOnMenuItemClickListener { item -> if (!busy) entries[item.itemId].second(); true }
            show()
        }
    }

    private fun legalCenter(server: String, back: () -> Unit) {
        // The navigation bars appear only once a workspace has been chosen. The legal center
        // reached from the login or workspace screens therefore has none.
        page(getString(R.string.legal_center_title), session?.workspace != null)
        panel.addView(text(getString(R.string.legal_center_intro), 16, false))
        // Each page's back action reopens this list with the same server and back action, so the
        // final Back still leads to wherever the center was opened from.
        legalPages.forEach { item -> panel.addView(button(item.title) { showLegalPage(item, server) { legalCenter(server, back) } }) }
        panel.addView(button(getString(R.string.legal_back), back))
    }

    /**
     * Renders the page's intro and headed sections, then adds actions by page id: a deletion
     * request button for signed-in users on the deletion page, and a browser link for the privacy,
     * deletion and support pages.
     */
    private fun showLegalPage(item: LegalPage, server: String, back: () -> Unit) {
        page(item.title, session?.workspace != null)
        panel.addView(text(item.intro, 16, false))
        // Section headings are marked for accessibility on API 28 and above, like page titles.
        item.sections.forEach { section -> panel.addView(text(section.heading, 19, true).apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setAccessibilityHeading(true) }); panel.addView(text(section.body, 16, false)) }
        if (item.id == LEGAL_ACCOUNT_DELETION && session != null)
            panel.addView(primaryButton(getString(R.string.request_account_deletion), ::confirmAccountDeletion))
        when (item.id) {
            LEGAL_PRIVACY -> panel.addView(button(getString(R.string.legal_open_web_privacy)) { openLegalWebPage(server, "/privacy.html") })
            LEGAL_ACCOUNT_DELETION, LEGAL_SUPPORT -> panel.addView(button(getString(R.string.legal_open_web_request)) { openLegalWebPage(server, "/account-deletion.php") })
        }
        panel.addView(button(getString(R.string.legal_back), back))
    }

    /**
     * Builds the web address from the client's normalized origin plus a fixed path. An address the
     * client rejects with IllegalArgumentException shows the address-required message; a device
     * with no browser shows its own message.
     */
    private fun openLegalWebPage(server: String, path: String) {
        try {
            val origin = ApiClient(server).origin
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$origin$path")))
        } catch (e: IllegalArgumentException) {
            status.setText(R.string.legal_server_address_required)
        } catch (e: ActivityNotFoundException) {
            status.setText(R.string.legal_browser_unavailable)
        }
    }

    private fun confirmAccountDeletion() {
        // The client is captured before the dialog opens, so the request goes to the session that
        // was active when the button was tapped.
        val client = session ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.request_account_deletion)
            .setMessage(R.string.confirm_account_deletion_request)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.legal_send_request) { _, _ ->
                task({
                    // Sent through request with no idempotency key. On success the returned
                    // request id is shown in the status line.
                    client.request(
                        "POST",
                        "/api/v1/privacy/deletion-request",
                        ApiClient.`object`("confirm", true),
                        null,
                    ).getJSONObject("request").getString("id")
                }) { identifier -> status.text = getString(R.string.deletion_request_received, identifier) }
            }
            .show()
    }

    fun dashboard() {
        // Shows counts from one summary call. The buttons appear only after the summary loads, so
        // a failed load leaves just the title and the error.
        page("Dashboard", true)
        task({ api.get("/api/v1/dashboard/summary") }) { data ->
            summaryCard("Music releases", data.optInt("release_count").toString())
            // The earnings card shows the reason text from the response, not an amount, and it is
            // skipped when the earnings object is missing.
            data.optJSONObject("earnings")?.let { summaryCard("Earnings", it.optString("reason")) }
            panel.addView(primaryButton("Open music releases") { openModule("music-release") })
            panel.addView(button("Find a module") { modules() })
        }
    }

    // Shows the signed-in profile and its rights; the name can be edited with the
    // edit_own_profile or platform_admin right.
    fun profile() {
        // Loads the profile summary and lists the assigned permission keys.
        page("Profile", true)
        // Added before the summary request, so the delete-account path stays reachable even if the
        // profile fails to load.
        panel.addView(button(getString(R.string.delete_account_title)) {
            val policy = legalPages.first { it.id == LEGAL_ACCOUNT_DELETION }
            showLegalPage(policy, api.origin) { profile() }
        })
        task({ api.get("/api/v1/profile/summary") }) { data ->
            panel.addView(text(data.optString("email"), 17, true))
            panel.addView(text(data.optString("workspace") + " · " + data.optString("role"), 16, false))
            val permissions = data.optJSONArray("permissions")
            val assigned = buildList {
                // Builds the permission list in server order. A missing array gives an empty list,
                // and non-string entries become empty strings.
                repeat(permissions?.length() ?: 0) { add(permissions?.optString(it).orEmpty()) }
            }
            panel.addView(text("Assigned rights", 17, true))
            // Shows the keys with underscores turned into spaces. For example, edit_own_profile,
            // platform_admin is shown as edit own profile, platform admin.
            panel.addView(text(assigned.ifEmpty { listOf("No module rights assigned") }.joinToString(", ").replace('_', ' '), 15, false))
            // The check uses the raw keys, before the display replace, so it must compare against
            // underscore spellings.
            if ("edit_own_profile" in assigned || "platform_admin" in assigned) {
                val first = input("First name", data.optString("first_name"), InputType.TYPE_CLASS_TEXT)
                val last = input("Last name", data.optString("last_name"), InputType.TYPE_CLASS_TEXT)
                // One key per rendered form, so repeated saves are sent as the same command.
                val key = UUID.randomUUID().toString()
                panel.addView(button("Save name") {
                    val body = ApiClient.`object`("first_name", value(first), "last_name", value(last))
                    // After a successful save the whole profile is reloaded, which also renders a
                    // new form with a new key.
                    task({ api.command("/api/v1/profile/details", body, key) }) { profile() }
                })
            }
        }
    }

    // Lists all modules with a search field; modules that are not implemented yet are disabled.
    fun modules() {
        // Loads every module, then adds the search field, the no-match text and one button per
        // module in that order, so the filter can hide rows under the field.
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
                // Modules not implemented are shown with a Planned suffix and disabled, so they
                // cannot be opened.
                val label = if (implemented) name else "$name · Planned"
                val row = button(label) { openModule(slug) }
                row.isEnabled = implemented
                row.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                panel.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
                // The search text joins the display name with the slug, hyphens turned to spaces.
                // Smart Links with slug smart-links becomes Smart Links smart links, so either
                // spelling matches.
                items += "$name ${slug.replace('-', ' ')}" to row
            }
            query.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = filterModules(items, empty, value?.toString().orEmpty())
                override fun afterTextChanged(value: android.text.Editable?) = Unit
            })
            // The first pass runs with an empty query, so all rows show and the no-match text
            // hides whenever at least one module exists.
            filterModules(items, empty, "")
        }
    }

    // Looks up one module by its slug.
    private fun module(slug: String): JSONObject {
        // Fetches the full module list on every call and scans it for the slug. A missing slug
        // raises IOException, which task shows as the error.
        val modules = api.get("/api/v1/modules").getJSONArray("data")
        for (index in 0 until modules.length()) if (slug == modules.getJSONObject(index).getString("slug")) return modules.getJSONObject(index)
        throw IOException("Module unavailable.")
    }

    // Opens a module from its first page.
    private fun openModule(slug: String) {
        openModule(slug, "")
    }

    /**
     * Dispatches a slug to its screen. Four slugs have their own screens. Any other slug must be
     * lowercase letters and hyphens, starting with a letter, before it is put into a URL. A slug
     * that fails the check does nothing at all, not even a page change.
     */
    private fun openModule(slug: String, cursor: String) {
        if (slug == "profile") { profile(); return }
        if (slug == "dashboard") { dashboard(); return }
        if (slug == "analytics") { analytics(""); return }
        if (slug == "withdrawals") { withdrawals(""); return }
        if (!slug.matches(Regex("[a-z][a-z-]*"))) return
        page(label(slug), true)
        // Loads the module definition and one page of up to 25 records in the same worker job. The
        // cursor is URL-encoded, and no cursor parameter is sent for the first page.
        task({ arrayOf(module(slug), api.get("/api/v1/$slug/records?limit=25${if (cursor.isEmpty()) "" else "&cursor=${Uri.encode(cursor)}"}")) }) { data ->
            val definition = data[0]
            // Generic creation is offered only when the definition allows it and lists at least
            // one field.
            if (definition.optBoolean("allowed") && (definition.optJSONObject("fields")?.length() ?: 0) > 0) panel.addView(button("Create record") { createPage(slug, definition) })
            if (slug == "collaborators" && definition.optBoolean("allowed")) panel.addView(button("Invite collaborator") { collaborationOptions(null, "") })
            if (slug == "promo-video-generator") {
                // The configured flag comes from the records response, not from the module
                // definition.
                if (data[1].optBoolean("configured")) panel.addView(button("Queue promo video") { promoAssets("audio", null, "") })
                else panel.addView(text("Video rendering is unavailable until the host configures its worker.", 15, false))
                panel.addView(button("Refresh render status") { openModule(slug) })
            }
            if (slug == "ugc-analytics") panel.addView(button("View UGC report") { ugcReport("") })
            // Any module marked as a reviewed case gets the generic request flow, using the create
            // path given by its own definition.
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
            // A missing data array gives no rows, because objects treats null as empty.
            for (row in rows.objects()) {
                // The heading falls back from title to name to slug to id, taking the first key
                // present.
                val s = row.optString("title", row.optString("name", row.optString("slug", row.optString("id"))))
                panel.addView(text(s, 18, true))
                if (slug == "wallet") panel.addView(text("${row.optString("currency")} ${row.optString("amount")}", 16, false))
                else panel.addView(text(row.optString("status"), 15, false))
                if (slug == "collaborators") panel.addView(button("View collaboration") { collaborationDetail(row.optString("id")) })
                if (slug == "promo-video-generator") promoActions(row)
                // The same row is passed as both release and existing observation, so the
                // correction screen takes its name heading from the observation row itself.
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
                    // Only draft releases can be uploaded and submitted. Delivery status is
                    // offered for every release.
                    if ("draft" == row.optString("status")) panel.addView(button("Upload and submit") { submitPage(row) })
                    panel.addView(button("Store delivery status") { deliveries(row) })
                }
            }
            val next = data[1].optString("next_cursor", "")
            // The text null is also rejected, because an explicit JSON null reads back through
            // optString as that text.
            if (next.isNotEmpty() && "null" != next) panel.addView(button("Next page") { openModule(slug, next) })
            // Any page after the first can jump back to the start; pages cannot step back one at a
            // time.
            if (cursor.isNotEmpty()) panel.addView(button("First page") { openModule(slug) })
        }
    }

    /**
     * A two-step picker. With no release it lists approved releases; choosing one reopens this
     * screen listing workspace members, where each member button sends the invitation. Paging
     * keeps the same release.
     */
    private fun collaborationOptions(release: JSONObject?, cursor: String) {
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
                    // The key is made when the member's button is drawn, so repeated taps on that
                    // button send the same key. Success opens the new invitation's detail.
                    panel.addView(button("Invite ${row.optString("name")}") { task({ api.command("/api/v1/collaborators/invitations", ApiClient.`object`("release_id", release.optString("id"), "user_id", row.optString("id")), key) }) { collaborationDetail(it.optString("id")) } })
                }
            }
            val next = data.optString("next_cursor", "")
            // Paging is offered only for a 36-character cursor of hex digits and hyphens; any
            // other value ends the list.
            if (next.matches(Regex("[0-9a-f-]{36}"))) panel.addView(button("More options") { collaborationOptions(release, next) })
            panel.addView(button("Back to collaborators") { openModule("collaborators") })
        }
    }

    private fun collaborationDetail(id: String) {
        page("Collaboration", true)
        val route = "/api/v1/collaborators/invitations/$id"
        task({ getApi().get(route) }) { row ->
            panel.addView(text("${row.optString("name")} · ${label(row.optString("status"))}", 18, true))
            row.optJSONObject("own_split")?.let {
                // Basis points are shown as a percentage with two decimals in the root locale. For
                // example, 2500 becomes 25.00%.
                panel.addView(text("Your effective royalty share · ${"%.2f%%".format(java.util.Locale.ROOT, it.optInt("basis_points") / 100.0)}", 16, false))
            }
            row.optJSONArray("earnings").objects().forEach {
                panel.addView(text("Posted earnings · ${it.optString("currency")} ${it.optString("amount")}", 16, false))
            }
            if (row.optString("earnings_state") == "allocations_unavailable") {
                panel.addView(text("Posted earnings are unavailable for this release.", 16, false))
            }
            // Accept and decline depend on can_respond, and revoke on can_revoke. Each visible
            // button gets its own key, made when the detail is drawn.
            for (action in arrayOf("accept", "decline", "revoke")) {
                if (if (action == "revoke") row.optBoolean("can_revoke") else row.optBoolean("can_respond")) {
                    val key = UUID.randomUUID().toString()
                    panel.addView(button(if (action == "revoke") "Revoke access" else label(action) + " invitation") {
                        // The version read when the page loaded is sent with the action. The page
                        // reloads after success.
                        task({ getApi().command("$route/$action", ApiClient.`object`("version", row.optInt("version")), key) }) { collaborationDetail(id) }
                    })
                }
            }
            panel.addView(button("Back to collaborators") { openModule("collaborators") })
        }
    }

    /**
     * A two-step picker. It first lists audio assets; choosing one reopens it for artwork,
     * carrying the audio row, and choosing artwork opens the queue form. Filtering by kind is done
     * here after loading, so a page can hold no matching asset while later pages do.
     */
    private fun promoAssets(kind: String, audio: JSONObject?, cursor: String) {
        page("Choose original $kind", true)
        task({ getApi().get("/api/v1/promo-video-generator/assets${cursorQuery(cursor)}") }) { data ->
            var found = false
            data.optJSONArray("data").objects().filter { it.optString("kind") == kind }.forEach { row ->
                found = true
                panel.addView(button(row.optString("name")) {
                    if (audio == null) promoAssets("artwork", row, "") else promoCreate(audio, row)
                })
            }
            if (!found) panel.addView(text("No matching asset on this page.", 15, false))
            // Only a UUID-shaped cursor offers another page.
            data.optString("next_cursor").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let { next ->
                panel.addView(button("More assets") { promoAssets(kind, audio, next) })
            }
            panel.addView(button("Back to videos") { openModule("promo-video-generator") })
        }
    }

    /**
     * Collects layout, duration and the rights confirmation, then queues a render of the chosen
     * audio and artwork.
     */
    private fun promoCreate(audio: JSONObject, artwork: JSONObject) {
        page("Queue promo video", true)
        val template = choices("Video layout", arrayListOf("Portrait", "Square"))
        val duration = input("Duration in seconds", "15", InputType.TYPE_CLASS_NUMBER)
        val consent = MaterialCheckBox(this).apply { setText(R.string.promo_video_rights_confirmation) }
        panel.addView(consent)
        val keys = mutableMapOf<String, String>()
        panel.addView(button("Queue promo video") {
            val seconds = try {
                // Text that is not a whole number stops here with the range message. Nothing is
                // sent.
                value(duration).toInt()
            } catch (_: NumberFormatException) {
                status.setText(R.string.promo_video_duration_range)
                return@button
            }
            // Allows 5 to 30 seconds inclusive and needs the rights box ticked; 4 or 31 is
            // rejected.
            if (seconds !in 5..30 || !consent.isChecked) {
                status.setText(R.string.promo_video_rights_and_duration_required)
                return@button
            }
            val body = ApiClient.`object`(
                "audio_asset_id", audio.optString("id"),
                "artwork_asset_id", artwork.optString("id"),
                "template", if (template.selectedIndex == 0) "portrait" else "square",
                "duration_seconds", seconds,
                "rights_confirmed", true,
            )
            // An identical request body reuses the same key.
            val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/promo-video-generator/renders", body, key) }) { openModule("promo-video-generator") }
        })
    }

    /**
     * Adds the row's actions by render status. Ready renders can be downloaded. Queued renders can
     * be cancelled. Ready, failed and cancelled renders can be removed. Any other status gets no
     * action button.
     */
    private fun promoActions(row: JSONObject) {
        val state = row.optString("status")
        val path = "/api/v1/promo-video-generator/renders/" + row.optString("id")
        if (state == "ready") {
            panel.addView(button("Download video") {
                // Builds a vault-style row that carries its own route, so downloadVault downloads
                // it directly. Kind video selects the promo download with the expected size and
                // checksum.
                saveVaultFile(ApiClient.`object`(
                    "kind", "video", "detected_mime", "video/mp4", "route", "$path/file",
                    "checksum", row.optString("output_sha256"), "byte_size", row.optLong("output_size"),
                ))
            })
        }
        val action = when (state) {
            "queued" -> "cancel"
            "ready", "failed", "cancelled" -> "remove"
            else -> null
        } ?: return
        // One key per drawn row, reused if the same button is tapped again after a failure.
        val key = UUID.randomUUID().toString()
        panel.addView(button(if (action == "cancel") "Cancel queued video" else "Remove video") {
            task({ getApi().command("$path/$action", ApiClient.`object`("version", row.optInt("version")), key) }) { openModule("promo-video-generator") }
        })
    }

    /**
     * The query string is built by the caller: empty for the server's default range, or from and
     * to dates plus a source. The report is rendered first, then a form that reloads this screen
     * with new parameters.
     */
    private fun ugcReport(query: String) {
        page("UGC & Discovery Analytics", true)
        task({ getApi().get("/api/v1/ugc-analytics/report$query") }) { report ->
            panel.addView(text(report.optString("basis"), 15, false))
            val rows = report.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No recorded observations for this range.", 16, false))
            rows.objects().forEach {
                panel.addView(text("${label(it.optString("source"))} · ${label(it.optString("metric"))} · ${it.optString("total")} · ${it.optString("freshness")} · ${it.optString("last_observation")}", 16, false))
            }
            val from = input("From (YYYY-MM-DD UTC)", report.optString("from"), InputType.TYPE_CLASS_TEXT)
            val to = input("Through (YYYY-MM-DD UTC)", report.optString("to"), InputType.TYPE_CLASS_TEXT)
            val sources = arrayOf("all", "youtube_shorts", "meta_reels", "discovery_partner")
            val source = choices("Report source", arrayListOf("All", "YouTube Shorts", "Meta Reels", "Discovery partner"))
            // The source the server reports selects the matching entry. An unknown value gives -1
            // from indexOf and falls back to All.
            source.select(maxOf(0, sources.indexOf(report.optString("source"))))
            panel.addView(button("View report") {
                // The dates are URL-encoded as typed. The source value comes from the fixed array
                // in the same order as the labels.
                ugcReport("?from=" + android.net.Uri.encode(value(from)) + "&to=" + android.net.Uri.encode(value(to)) + "&source=" + sources[source.selectedIndex])
            })
            if (report.optBoolean("can_import")) panel.addView(button("Record observation") { ugcReleases("") })
            panel.addView(button("Back to observations") { openModule("ugc-analytics") })
        }
    }

    /**
     * Lists approved releases one page at a time. Choosing one opens a new observation form for
     * it.
     */
    private fun ugcReleases(cursor: String) {
        page("Choose approved release", true)
        task({ getApi().get("/api/v1/ugc-analytics/releases${cursorQuery(cursor)}") }) { data ->
            val rows = data.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No approved releases.", 16, false))
            rows.objects().forEach { release ->
                panel.addView(button(release.optString("name")) { ugcEdit(release, null) })
            }
            // Only a UUID-shaped cursor offers another page.
            data.optString("next_cursor").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let { next ->
                panel.addView(button("More releases") { ugcReleases(next) })
            }
        }
    }

    /**
     * With no existing observation it asks for source, metric, date, count and evidence. When
     * correcting, source, metric and date come from the existing row and only count and evidence
     * can change.
     */
    private fun ugcEdit(release: JSONObject, existing: JSONObject?) {
        page(if (existing == null) "Record observation" else "Correct observation", true)
        panel.addView(text(release.optString("name"), 18, true))
        val sources = arrayOf("youtube_shorts", "meta_reels", "discovery_partner")
        val metrics = arrayOf("views", "creations", "streams", "listeners")
        val source = if (existing == null) choices("Provider source", arrayListOf("YouTube Shorts", "Meta Reels", "Discovery partner")) else null
        val metric = if (existing == null) choices("Metric", arrayListOf("Views", "Creations", "Streams", "Listeners")) else null
        val day = if (existing == null) input("Observation date (YYYY-MM-DD UTC)", "", InputType.TYPE_CLASS_TEXT) else null
        if (existing != null) panel.addView(text("${existing.optString("status")} · Version ${existing.optInt("version")}", 15, false))
        // A stored count is cut at the first dot for editing. For example, 1500.00 becomes 1500,
        // which the whole-number check accepts.
        val count = input("Count", existing?.optString("count")?.split(".")?.get(0) ?: "", InputType.TYPE_CLASS_NUMBER)
        val reference = input("Evidence reference", existing?.optString("evidence_reference") ?: "", InputType.TYPE_CLASS_TEXT)
        // Shared by every save from this form, so a resent identical body reuses its key.
        val keys = mutableMapOf<String, String>()
        panel.addView(button("Save observation") {
            ugcEditSubmit(count, existing, sources, source, metrics, metric, release, day, reference, keys)
        })
        if (existing == null) panel.addView(button("Import provider CSV") { ugcImport(release) })
    }

    // UGC analytics edit and import screens, the release request and record detail screens,
    // and the generic form builder.
    private fun ugcEditSubmit(
        count: EditText,
        existing: JSONObject?,
        sources: Array<String>,
        source: Dropdown?,
        metrics: Array<String>,
        metric: Dropdown?,
        release: JSONObject,
        day: EditText?,
        reference: EditText,
        keys: MutableMap<String, String>,
    ) {
        // toLong rejects empty text, decimals and values out of Long range; all of them end here
        // with the same message.
        val amount = try {
            value(count).toLong()
        } catch (_: NumberFormatException) {
            status.setText(R.string.ugc_whole_count_required)
            return
        }
        // A correction takes its fields from the existing row. A new observation reads the
        // dropdowns, which exist only in that case, hence requireNotNull.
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
        // The version is added before the key is looked up, so it is part of the body text the key
        // depends on.
        existing?.let { put(body, "version", it.optInt("version")) }
        val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
        // After saving, the default report is shown rather than the form.
        task({ api.command("/api/v1/ugc-analytics/observations", body, key) }) { ugcReport("") }
    }

    /**
     * Sends pasted CSV text for one release and one chosen source, then shows how many
     * observations the server reports as imported.
     */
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
        // The field is switched to multi-line after creation, because input always makes
        // single-line fields.
        csv.setSingleLine(false)
        csv.setMinLines(4)
        val keys = LinkedHashMap<String, String>()
        panel.addView(
            button("Import observations") {
                // The whole CSV text is part of the body, so any edit to it produces a new key.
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

    /**
     * Opens the request flow of a reviewed-case module. The form either names its own choice step,
     * or gets a default approved-release choice unless requires_release is false, or has no choice
     * at all. All loading happens in one worker job, and the options are fetched only when there
     * is a choice.
     */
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
            // The options path comes from the choice object, and the cursor is appended to it.
            // This screen fetches one page of options at a time.
            val options = choice?.let { api.get(it.optString("path") + cursorQuery(cursor)) }
            arrayOf(form, choice, options)
        }) { values ->
            val form = requireNotNull(values[0])
            val choice = values[1]
            val options = values[2]
            panel.addView(text(form.optString("summary"), 15, false))
            // With no choice step the form is drawn at once, with an empty base object.
            if (choice == null) caseForm(form.optJSONObject("fields"), createPath, JSONObject(), "Submit request") {
                caseDetail(slug, it.optString("id"))
            } else {
                panel.addView(text("Choose ${choice.optString("label").lowercase(Locale.ROOT)}", 18, true))
                val rows = requireNotNull(options).optJSONArray("data")
                if (rows == null || rows.length() == 0) panel.addView(text("No options available.", 16, false))
                rows.objects().forEach { row ->
                    panel.addView(button(row.optString("name")) {
                        page("Submit request", true)
                        panel.addView(text(row.optString("name"), 18, true))
                        // Picking an option opens a fresh page whose form starts from a base
                        // holding the choice key set to the option's id.
                        caseForm(
                            form.optJSONObject("fields"),
                            createPath,
                            ApiClient.`object`(choice.optString("key"), row.optString("id")),
                            "Submit request",
                        ) { caseDetail(slug, it.optString("id")) }
                    })
                }
                // options is not null here, since it was fetched whenever a choice exists.
                val next = options.optString("next_cursor", "")
                if (next.matches(Regex("[0-9a-f-]{36}"))) {
                    panel.addView(button("More options") { caseReleasePage(slug, createPath, next) })
                }
            }
            panel.addView(button("Back to requests") { openModule(slug) })
        }
    }

    /**
     * Shows a case record: its values, an optional video master download, an optional recovery
     * estimator, the status history, and one button per action the server offers.
     */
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
                        // Built with a route, so downloadVault downloads the file directly and the
                        // kind selects the video master download.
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
            // The estimator appears only when the record has a preview path. It posts the two
            // typed amounts as text, with no key, and writes the returned figures into a line
            // below the button.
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
            // Each action opens a page repeating the record's values and history for context, then
            // a form posting to the record path plus the action id, starting from the record's
            // version.
            actions?.objects()?.forEach { action ->
                panel.addView(button(action.optString("label")) {
                    page(action.optString("label"), true)
                    panel.addView(text(row.optString("name"), 18, true))
                    caseValues(row.optJSONArray("data"))
                    // The non-null assertion is reached only when history is non-null, because the
                    // repeat count is zero otherwise.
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
     * Returns the array's object entries in order, skipping anything that is not an object. A null
     * array gives an empty sequence.
     */
    private fun JSONArray?.objects(): Sequence<JSONObject> =
        if (this == null) emptySequence() else (0 until length()).asSequence().mapNotNull(this::optJSONObject)

    /**
     * Prints a label and value line for each entry. A null array draws nothing.
     */
    private fun caseValues(values: JSONArray?) {
        values ?: return
        for (index in 0 until values.length()) {
            val row = values.optJSONObject(index)
            panel.addView(text("${row.optString("label")} · ${row.optString("value")}", 15, false))
        }
    }

    /**
     * Each schema entry is an array holding a hint and a type. Bool types become checkboxes,
     * video-file becomes a picker button, and every other type becomes a text field. Types are
     * recorded for every key, so the submit step can see what a key needs.
     */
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
        // Cleared on every form build, so only a video picked on this form can be uploaded with
        // it.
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
                panel.addView(button("Choose MP4 video master") { picker(VIDEO_MASTER, arrayOf("video/mp4")) })
            } else {
                // Date fields keep plain text input and only gain a format hint.
                if ("date" == type) hint = "$hint (YYYY-MM-DD)"
                // Basis and money fields get a whole-number keyboard and decimal fields a decimal
                // one. A text field is switched to multi-line input just below.
                var kind = if ("basis" == type || "money" == type) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
                if ("decimal" == type) kind = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                val editor = input(hint, "", kind)
                if ("text" == type) {
                    editor.setSingleLine(false)
                    editor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }
                entries[key] = editor
            }
        }
        val keys = LinkedHashMap<String, String>()
        panel.addView(
            button(title) {
                // The submit step receives the activity so it can build the upload progress object
                // on the worker.
                caseFormSubmit(base, entries, this, types, checks, done, keys, path)
            },
        )
    }

    // Validates the case form fields and sends them, uploading the chosen video first when the form asks for one.
    private fun caseFormSubmit(base: JSONObject, entries: Map<String, EditText>, activity: MainActivity, types: Map<String, String>, checks: Map<String, CheckBox>, done: Consumer<JSONObject>, keys: MutableMap<String, String>, path: String) {
        val body: JSONObject
        try {
            // The base object is copied through its text, so values added for one submit never
            // leak into base or into later submits.
            body = JSONObject(base.toString())
            for (key in entries.keys) {
                val value = value(entries[key])
                // Every text field is required. The first empty one stops the submit, and the
                // message is shown through the catch below.
                if (value.isEmpty()) throw IllegalArgumentException("Complete every field.")
                val type = types[key]
                // Basis and money values are sent as whole numbers. Text such as 12.5 fails
                // toLong, and its exception message is what the status line shows.
                if (type == "basis" || type == "money") body.put(key, value.toLong()) else body.put(key, value)
            }
            for (key in checks.keys) {
                // Every checkbox in the form is treated as a required confirmation and is sent as
                // true.
                if (!checks.getValue(key).isChecked) throw IllegalArgumentException("Confirm each required item.")
                body.put(key, true)
            }
        } catch (error: Exception) { status.text = error.message; return }
        val selected = videoMaster
        // Whether a video is needed depends on the form having a key named video_id, whatever its
        // declared type.
        val needsVideo = types.containsKey("video_id")
        if (needsVideo && selected == null) { status.setText(R.string.video_master_required); return }
        task({
            if (needsVideo) {
                // The picked video is copied to a size-limited cache file first, and that copy is
                // deleted whether or not the upload works.
                val input = cache(requireNotNull(selected)); try {
                    body.put("video_id", getApi().upload(input, "video", CaseFormProgress(activity)))
                } finally { input.delete() }
            }
            // The key is computed after video_id has been set, so each new upload id gives a new
            // body and a new key.
            getApi().command(path, body, keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() })
        }, done)
    }

    /**
     * Lists approved releases for a new split. Each choice starts a proposal with no date and an
     * empty share map.
     */
    private fun splitReleasePage(cursor: String) { page("Choose approved release", true)
        task({ getApi().get("/api/v1/royalty-splits/releases" + cursorQuery(cursor)) }) { page1 ->
            val rows = page1.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No approved releases.", 16, false))
            rows.objects().forEach { release -> panel.addView(button(release.optString("name")) { splitProposal(release, "", linkedMapOf()) }) }
            val next = page1.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More releases") { splitReleasePage(next) })
            panel.addView(button("Back to agreements") { openModule("royalty-splits") })
        }
    }

    /**
     * The shares map is passed through the member picker and back, keyed by contributor id, so
     * each contributor appears once. The typed date is read before every navigation, so it
     * survives the re-render.
     */
    private fun splitProposal(release: JSONObject, date: String, shares: MutableMap<String, JSONObject>) { page("New split proposal", true)
        panel.addView(text(release.optString("name"), 18, true))
        val effective = input("Effective date (YYYY-MM-DD UTC)", date, InputType.TYPE_CLASS_TEXT)
        shares.values.forEach { share ->
            panel.addView(text("${share.optString("name")} · ${share.optInt("basis_points")} basis points", 15, false))
            // Removing a share re-renders this screen with the map changed in place.
            panel.addView(button("Remove contributor") { shares.remove(share.optString("contributor_id")); splitProposal(release, value(effective), shares) })
        }
        // The add button is offered only while fewer than ten contributors are listed.
        if (shares.size < 10) panel.addView(button("Add contributor") { splitMemberPage(release, value(effective), shares, "") })
        // One idempotency key per distinct request body, so a resend reuses it.
        val keys = linkedMapOf<String, String>()
        panel.addView(button("Send split proposal") {
            val entries = JSONArray(); var total = 0
            shares.values.forEach { share ->
                val points = share.optInt("basis_points"); total += points
                entries.put(ApiClient.`object`("contributor_id", share.optString("contributor_id"), "basis_points", points))
            }
            // Needs at least two shares totalling exactly 10000 basis points. For example, 6000
            // plus 4000 passes, while a single 10000 share does not.
            if (shares.size < 2 || total != 10000) { status.setText(R.string.royalty_split_total_required); return@button }
            val body = ApiClient.`object`("release_id", release.optString("id"), "effective_from", value(effective), "shares", entries)
            val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/royalty-splits/agreements", body, key) }) { created -> splitDetail(created.optString("id")) }
        })
    }

    /**
     * Lists workspace members not already in the proposal. Choosing one opens a share form that
     * returns to the proposal with the new share.
     */
    private fun splitMemberPage(release: JSONObject, date: String, shares: MutableMap<String, JSONObject>, cursor: String) { page("Choose contributor", true)
        task({ getApi().get("/api/v1/royalty-splits/members" + cursorQuery(cursor)) }) { page1 ->
            page1.optJSONArray("data").objects().forEach { member ->
                val id = member.optString("id"); if (shares.containsKey(id)) return@forEach
                panel.addView(button(member.optString("name")) {
                    page("Set contributor share", true)
                    panel.addView(text(member.optString("name"), 16, true))
                    val points = input("Basis points (5,000 equals 50%)", "", InputType.TYPE_CLASS_NUMBER)
                    panel.addView(button("Add share") {
                        try {
                            // Out-of-range points are turned into the same NumberFormatException
                            // as non-numeric text, so both show the range message.
                            val value = value(points).toInt(); if (value !in 1..10000) throw NumberFormatException()
                            shares[id] = ApiClient.`object`("contributor_id", id, "name", member.optString("name"), "basis_points", value)
                            splitProposal(release, date, shares)
                        } catch (_: NumberFormatException) { status.setText(R.string.royalty_split_points_range) }
                    })
                })
            }
            val next = page1.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More contributors") { splitMemberPage(release, date, shares, next) })
            panel.addView(button("Back to proposal") { splitProposal(release, date, shares) })
        }
    }

    /**
     * Shows the agreement with every share's percentage and response. Accept, decline and cancel
     * appear according to the server flags.
     */
    private fun splitDetail(id: String) { page("Royalty split agreement", true)
        val route = "/api/v1/royalty-splits/agreements/$id"
        task({ getApi().get(route) }) { detail ->
            panel.addView(text("${detail.optString("name")} · Version ${detail.optInt("version")} · ${label(detail.optString("status"))}", 18, true))
            panel.addView(text("Effective from ${detail.optString("effective_from")} UTC", 15, false))
            detail.optJSONArray("shares").objects().forEach { share ->
                val percent = "%.2f%%".format(Locale.ROOT, share.optInt("basis_points") / 100.0)
                // A share counts as accepted when accepted_at is set, otherwise declined when
                // declined_at is set, otherwise it is still awaiting a response.
                val response = if (!share.isNull("accepted_at")) "Accepted" else if (!share.isNull("declined_at")) "Declined" else "Awaiting response"
                panel.addView(text("${share.optString("name")} · $percent · $response", 15, false))
            }
            listOf("accept", "decline", "cancel").forEach { action ->
                if (if (action == "cancel") !detail.optBoolean("can_cancel") else !detail.optBoolean("can_respond")) return@forEach
                val key = UUID.randomUUID().toString()
                panel.addView(button(when(action){"accept"->"Accept shares"; "decline"->"Decline shares"; else->"Cancel proposal"}) {
                    // The workflow version and agreement hash read at load time are sent with the
                    // action.
                    task({ getApi().command("$route/$action", ApiClient.`object`("workflow_version", detail.optInt("workflow_version"), "agreement_hash", detail.optString("agreement_hash")), key) }) { splitDetail(id) }
                })
            }
            panel.addView(button("Back to agreements") { openModule("royalty-splits") })
        }
    }

    /**
     * With no order it creates a mastering request with a brief. With an order it delivers a
     * master for that order. Both need an audio pick made on this screen.
     */
    private fun masteringUpload(order: JSONObject?) {
        val create = order == null
        page(if(create)"Request mastering" else "Deliver master", true)
        masteringAudio = null
        val brief = if (create) input("Mastering instructions", "", InputType.TYPE_CLASS_TEXT) else null
        panel.addView(button("Choose audio") { picker(MASTERING_AUDIO, arrayOf("audio/*")) })
        val keys = mutableMapOf<String, String>()
        panel.addView(button(if(create)"Request mastering" else "Deliver master") {
            // run returns the Unit from setText, so the click ends after showing the message.
            val selected = masteringAudio ?: return@button run { status.setText(R.string.mastering_audio_required) }
            val instructions = if (create) value(brief) else ""
            if (create && instructions.isEmpty()) return@button run { status.setText(R.string.mastering_instructions_required) }
            // The order is non-null on the deliver path, because create is false only when an
            // order was given.
            val route = "/api/v1/advanced-mastering/requests" + if (create) "" else "/${order!!.optString("id")}/deliver"
            task({
                val input = cache(selected); try {
                    // The upload happens first and its asset id goes into the body, so the key
                    // differs for each new upload.
                    val asset = getApi().upload(input, "audio", MasteringUploadAssetProgress(this))
                    val body = if (create) ApiClient.`object`("source_asset_id", asset, "brief", instructions) else ApiClient.`object`("version", order!!.getInt("version"), "asset_id", asset)
                    getApi().command(route, body, keys.computeIfAbsent(body.toString()){ UUID.randomUUID().toString() })
                } finally { input.delete() }
            }) { masteringDetail(it.optString("id")) }
        })
    }

    /**
     * Shows a mastering request with downloads for the source and each output revision, then one
     * control per action listed by the server.
     */
    private fun masteringDetail(id: String) {
        page("Mastering request", true)
        val route = "/api/v1/advanced-mastering/requests/$id"
        task({ api.get(route) }) {
            panel.addView(text("Revision ${it.optInt("revision")} · ${label(it.optString("status"))}", 18, true))
            panel.addView(text(it.optString("brief"), 16, false))
            if (!it.isNull("revision_note")) panel.addView(text(it.optString("revision_note"), 15, false))
            it.optJSONObject("source")?.let { source ->
                panel.addView(button("Download source") { masteringSave("$route/source", source) })
            }
            it.optJSONArray("outputs").objects().forEach { output ->
                panel.addView(
                    button("Download revision ${output.optInt("revision")}") {
                        masteringSave("$route/outputs/${output.optString("id")}", output)
                    },
                )
            }
            // Deliver opens the upload screen for this order. Revision adds a note field and a
            // request button. Every other action posts to an endpoint with its own name, titled
            // Claim request, Accept master or, for anything else, Cancel request.
            for (index in 0 until (it.optJSONArray("actions")?.length() ?: 0)) {
                when (it.optJSONArray("actions")?.optString(index).orEmpty()) {
                    "deliver" -> panel.addView(button("Deliver master") { masteringUpload(it) })
                    "revision" -> {
                        val note = input("Requested changes", "", InputType.TYPE_CLASS_TEXT)
                        // The same requested text keeps the same request key.
                        val keys = mutableMapOf<String, String>()
                        panel.addView(
                            button("Request revision") {
                                val request = value(note)
                                // Keyed by the note text alone, so the same note reuses its key.
                                val key = keys.computeIfAbsent(request) { UUID.randomUUID().toString() }
                                task({ api.command("$route/revision", ApiClient.`object`("version", it.optInt("version"), "note", request), key) }) {
                                    masteringDetail(id)
                                }
                            },
                        )
                    }
                    else -> {
                        val action = it.optJSONArray("actions")?.optString(index).orEmpty()
                        val title =
                            when (action) {
                                "claim" -> "Claim request"
                                "accept" -> "Accept master"
                                else -> "Cancel request"
                            }
                        val key = UUID.randomUUID().toString()
                        panel.addView(button(title) { task({ api.command("$route/$action", ApiClient.`object`("version", it.optInt("version")), key) }) { masteringDetail(id) } })
                    }
                }
            }
            panel.addView(button("Back to mastering") { openModule("advanced-mastering") })
        }
    }

    /**
     * Builds a row with a route and kind audio, so downloadVault fetches the file through the
     * mastering download with the asset's checksum and size.
     */
    private fun masteringSave(route: String, asset: JSONObject) =
        saveVaultFile(
            ApiClient.`object`(
                "route",
                route,
                "checksum",
                asset.optString("checksum"),
                "byte_size",
                asset.optLong("byte_size"),
                "detected_mime",
                asset.optString("detected_mime"),
                "kind",
                "audio",
            ),
        )

    /**
     * Renders the server's analytics for a date range, then a form that reloads with the typed
     * range, URL-encoded.
     */
    private fun analytics(query: String = "") {
        page("Analytics", true)
        task({ api.get("/api/v1/analytics/report$query") }) {
            panel.addView(text(it.optString("basis"), 14, false))
            if (it.optBoolean("youtube_earnings_available")) {
                panel.addView(
                    button("View YouTube estimated earnings") {
                        // Yesterday in UTC caps the earnings range. ISO yyyy-MM-dd strings compare
                        // in date order, so a later report end is replaced by yesterday.
                        val ending = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString()
                        val to = if (it.optString("to") > ending) ending else it.optString("to")
                        val route = "/api/v1/analytics/youtube?from=${Uri.encode(it.optString("from"))}&to=${Uri.encode(to)}"
                        // Started from a button after the outer task has finished. The earnings
                        // line is added to the bottom of the current panel.
                        task({ api.get(route) }) { earnings ->
                            val amount =
                                if (earnings.isNull("estimated_revenue")) {
                                    "YouTube returned no earnings for this period."
                                } else {
                                    "YouTube estimate · ${earnings.optString("currency")} ${earnings.optString("estimated_revenue")}"
                                }
                            panel.addView(text(amount, 16, false))
                        }
                    },
                )
            }
            val releases = it.optJSONArray("releases")
            if (releases == null || releases.length() == 0) panel.addView(text("No releases in this period.", 16, false))
            releases.objects().forEach { panel.addView(text("Releases · ${label(it.optString("status"))} · ${it.optString("total")}", 16, true)) }
            val statements = it.optJSONArray("reviewed_statement_totals")
            // The empty message appears only for an empty array; a missing array shows nothing.
            if (statements != null && statements.length() == 0) panel.addView(text("No reviewed statements in this period.", 16, false))
            statements.objects().forEach { panel.addView(text("Reviewed statement net · ${it.optString("currency")} ${it.optString("net")}", 16, true)) }
            val from = input("From (YYYY-MM-DD)", it.optString("from"), InputType.TYPE_CLASS_TEXT)
            val until = input("Through (YYYY-MM-DD)", it.optString("to"), InputType.TYPE_CLASS_TEXT)
            panel.addView(button("View report") { analytics("?from=${Uri.encode(value(from))}&to=${Uri.encode(value(until))}") })
        }
    }

    /**
     * Lists an asset's access grants with revoke buttons for active ones. Only the first page also
     * shows the form for granting a member access.
     */
    private fun vaultAccess(
        asset: JSONObject,
        cursor: String,
    ) {
        page("Manage file access", true)
        panel.addView(text(asset.optString("name"), 18, true))
        val route = "/api/v1/master-vault/records/${asset.optString("id")}/grants"
        task({ api.get(route + cursorQuery(cursor)) }) {
            val rows = it.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No access grants.", 16, false))
            rows.objects().forEach { grant ->
                panel.addView(text("${grant.optString("recipient_email")} · ${label(grant.optString("status"))}", 16, true))
                panel.addView(text("Expires ${grant.optString("expires_at")} UTC", 14, false))
                if ("active" == grant.optString("status")) {
                    panel.addView(button("Revoke access") {
                        // Each revoke tap sends a new key.
                        task({ api.command("$route/${grant.optString("id")}/revoke", JSONObject(), UUID.randomUUID().toString()) }) {
                            vaultAccess(asset, "")
                        }
                    })
                }
            }
            val next = it.optString("next_cursor", "")
            if (next.matches(Regex("[0-9a-f-]{36}"))) {
                panel.addView(button("More access grants") { vaultAccess(asset, next) })
            }
            if (cursor.isEmpty()) {
                val email = input("Workspace member email", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                val durationLabels = arrayListOf("1 day", "7 days", "30 days")
                // Kept in the same order as the labels, so the selected index maps 1 day to 1, 7
                // days to 7 and 30 days to 30.
                val durations = intArrayOf(1, 7, 30)
                val duration = choices("Access duration", durationLabels)
                val confirm = MaterialCheckBox(this).apply { setText(R.string.original_file_share_confirmation) }
                panel.addView(confirm)
                // The same grant body keeps the same request key.
                val keys = mutableMapOf<String, String>()
                panel.addView(button("Grant access") {
                    if (value(email).isEmpty() || !confirm.isChecked) {
                        status.setText(R.string.original_file_share_details_required)
                    } else {
                        val grant = ApiClient.`object`(
                            "recipient_email",
                            value(email),
                            "days",
                            durations[duration.selectedIndex],
                            "confirm",
                            true,
                        )
                        val key = keys.computeIfAbsent(grant.toString()) { UUID.randomUUID().toString() }
                        task({ api.command(route, grant, key) }) { vaultAccess(asset, "") }
                    }
                })
            }
            panel.addView(button("Back to Vault") { openModule("master-vault") })
        }
    }

    /**
     * Remembers the row and the current workspace, then asks the system for a destination
     * document. downloadVault runs from vaultDestination's callback once the user has chosen one.
     */
    private fun saveVaultFile(row: JSONObject) {
        vaultToSave = row
        vaultWorkspace = api.workspace
        val name =
            when {
                row.optString("kind") == "vevo" -> "video-master.mp4"
                row.optString("kind") == "video" -> "promo-video.mp4"
                row.optString("kind") == "artwork" -> "artwork.jpg"
                row.optString("detected_mime") == "audio/mpeg" -> "original.mp3"
                else -> "original.wav"
            }
        vaultDestination.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The row's detected MIME type is used, or a generic binary type when it has none.
            type = row.optString("detected_mime", "application/octet-stream")
            putExtra(Intent.EXTRA_TITLE, name)
        })
    }

    /**
     * Rows with a route are downloaded from that route directly. Other rows first get a download
     * ticket through a command and are read from the ticket's file path. Either way the data goes
     * to a cache file with the expected size and checksum, is copied to the chosen document, and
     * the cache file is deleted.
     */
    private fun downloadVault(destination: Uri, asset: JSONObject?, workspace: String?) {
        // Only saves when the asset still belongs to the active workspace.
        if (asset == null || workspace != getApi().workspace) return
        // The ticket key is made once per save, before the worker starts.
        val key = UUID.randomUUID().toString(); val activity = this
        task({
            // A route field is what marks a row as directly downloadable: mastering files, promo
            // videos and case video masters.
            val mastering = asset.has("route")
            val download = if (mastering) asset else getApi().command("/api/v1/master-vault/downloads", ApiClient.`object`("asset_id", asset.getString("id")), key)
            val route = if (mastering) asset.getString("route") else "/api/v1/master-vault/downloads/${download.getString("id")}"
            val verified = File.createTempFile("vault-", ".asset", activity.cacheDir)
            try {
                when (asset.optString("kind")) {
                    "vevo" -> getApi().downloadVideoMaster(route, verified, download.getLong("byte_size"), download.getString("checksum"))
                    "video" -> getApi().downloadPromoAsset(route, verified, download.getLong("byte_size"), download.getString("checksum"))
                    else -> if (mastering) getApi().downloadMasteringAsset(route, verified, download.getLong("byte_size"), download.getString("checksum")) else getApi().downloadMasterAsset("$route/file", verified, download.getLong("byte_size"), download.getString("checksum"))
                }
                // Copying starts only after the download call has returned, so a failed download
                // never opens or writes the destination.
                verified.inputStream().use { input ->
                    contentResolver.openOutputStream(destination, "wt")?.use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                        }
                    } ?: throw IOException("The destination file could not be opened.")
                }
                // Direct downloads return an empty route; ticket downloads return the ticket route
                // so its revoke button can be offered.
                if (mastering) ""
                else route
            } finally { verified.delete() }
        }) { route ->
            status.setText(R.string.verified_file_saved)
            if (route.isNotEmpty()) panel.addView(button("Revoke vault ticket") {
                task({ getApi().command("$route/revoke", JSONObject(), UUID.randomUUID().toString()) }) { openModule("master-vault") }
            })
        }
    }

    /**
     * Collects statement metadata and a CSV document, then imports them. The CSV is read on the
     * worker at submit time, not when it is picked.
     */
    private fun statementImport() {
        page("Import royalty statement", true); statementCsv = null
        val source = input("Source code", "", InputType.TYPE_CLASS_TEXT); val reference = input("Statement reference", "", InputType.TYPE_CLASS_TEXT)
        // The currency field starts as INR, but any typed value is sent unchanged.
        val currency = input("Currency", "INR", InputType.TYPE_CLASS_TEXT); val start = input("Period start (YYYY-MM-DD)", "", InputType.TYPE_CLASS_TEXT)
        val end = input("Period end (YYYY-MM-DD)", "", InputType.TYPE_CLASS_TEXT); val keys = mutableMapOf<String, String>()
        panel.addView(text("CSV columns: recording_reference,store_reference,territory,units,gross,deductions,net", 14, false))
        panel.addView(button("Choose statement CSV") { picker(STATEMENT_CSV, arrayOf("text/*")) })
        panel.addView(button("Import statement") {
            // setText returns Unit, which becomes the lambda's return value, so the click ends
            // here without a CSV.
            val uri = statementCsv ?: return@button status.setText(R.string.statement_csv_required)
            val body = ApiClient.`object`("source", value(source), "reference", value(reference), "currency", value(currency), "period_start", value(start), "period_end", value(end))
            // The idempotency key is reused for an identical request body.
            task({ put(body, "csv", readStatementCsv(uri)); keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }.let { getApi().command("/api/v1/royalty-statements/imports", body, it) } }) { statementDetail(it.optString("id"), 0, true) }
        })
    }

    /**
     * Reads the whole document into memory with a size limit. A Uri that opens to null raises
     * IOException.
     */
    private fun readStatementCsv(uri: Uri): String = contentResolver.openInputStream(uri).use { input ->
        if (input == null) throw IOException("Cannot open the CSV.")
        val buffer = ByteArrayOutputStream(); val chunk = ByteArray(8192)
        while (true) {
            val read = input.read(chunk); if (read == -1) break
            // The limit is checked before each write. For example, 196000 bytes held plus an
            // 8192-byte read exceeds 200000 and stops the read.
            if (buffer.size() + read > 200_000) throw IOException("Choose a UTF-8 CSV up to 200 KB.")
            buffer.write(chunk, 0, read)
        }
        // Strict decoder: malformed UTF-8 fails instead of being replaced.
        StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer.toByteArray())).toString()
    }

    /**
     * after is the row offset for paging. The rows shown and the next_row value both come from the
     * server.
     */
    private fun statementDetail(id: String, after: Int, importer: Boolean) {
        page("Royalty statement", true); val route = "/api/v1/royalty-statements/imports/$id"
        task({ getApi().get("$route?after=$after") }) { statement ->
            val status = statement.optString("status"); val editable = status == "needs_resolution" || status == "ready_for_approval"
            panel.addView(text("${statement.optString("name")} · Revision ${statement.optString("revision")} · ${label(status)}", 18, true))
            if (!statement.isNull("review_note")) panel.addView(text(statement.optString("review_note"), 15, false))
            statement.optJSONArray("rows").objects().forEach { row ->
                panel.addView(text("${row.optString("source_row_number")} · ${row.optString("recording_reference")} · ${statement.optString("currency")} ${row.optString("net")} · ${label(row.optString("state"))}", 16, false))
                // Match buttons appear only for an importer and only in the two editable states.
                if (importer && editable) panel.addView(button("Match row ${row.optString("source_row_number")}") { statementReleases(statement, row.optInt("source_row_number"), "") })
            }
            // A next_row of zero or less ends paging.
            statement.optInt("next_row", 0).takeIf { it > 0 }?.let { panel.addView(button("Next rows") { statementDetail(id, it, importer) }) }
            if (editable && statement.optBoolean("can_review")) statementReview(statement, importer)
            if (!statement.isNull("posted_at")) panel.addView(text("Ledger posted", 15, true))
            else if (status == "approved" && statement.optBoolean("can_review")) panel.addView(button("Post royalty allocations") {
                MaterialAlertDialogBuilder(this).setTitle("Post royalty allocations?").setMessage("The approved statement will be posted using the accepted contributor splits.").setNegativeButton("Cancel", null)
                    .setPositiveButton("Post") { _, _ -> task({ getApi().command("$route/post", ApiClient.`object`("version", statement.optInt("version"), "confirmed", true), UUID.randomUUID().toString()) }) { statementDetail(id, 0, importer) } }
                    .show()
            })
            panel.addView(button("Back to statements") { openModule("royalty-statements") })
        }
    }

    /**
     * Lists releases to match one statement row against. A match sends the statement version read
     * earlier and then reopens the statement from its first rows.
     */
    private fun statementReleases(statement: JSONObject, row: Int, cursor: String) {
        page("Match statement row", true); val id = statement.optString("id")
        task({ getApi().get("/api/v1/royalty-statements/releases${cursorQuery(cursor)}") }) { page ->
            page.optJSONArray("data").objects().forEach { release ->
                val key = UUID.randomUUID().toString(); panel.addView(button(release.optString("title")) {
                    task({ getApi().command("/api/v1/royalty-statements/imports/$id/match", ApiClient.`object`("version", statement.optInt("version"), "row", row, "release_id", release.optString("id")), key) }) { statementDetail(id, 0, true) }
                })
            }
            page.optString("next_cursor").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }?.let { panel.addView(button("More releases") { statementReleases(statement, row, it) }) }
            panel.addView(button("Back to statement") { statementDetail(id, 0, true) })
        }
    }

    private fun statementReview(statement: JSONObject, importer: Boolean) {
        // Approve is offered only for ready_for_approval; Reject is always present. When it is the
        // only entry, index 0 means reject.
        val decisions = arrayListOf<String>(); if (statement.optString("status") == "ready_for_approval") decisions += "Approve"; decisions += "Reject"
        val decision = choices("Review decision", decisions); val note = input("Review note", "", InputType.TYPE_CLASS_TEXT); val keys = mutableMapOf<String, String>(); val id = statement.optString("id")
        panel.addView(button("Record review") {
            // The chosen label maps to approved or rejected, and the note is sent even when empty.
            val body = ApiClient.`object`("version", statement.optInt("version"), "decision", if (decisions[decision.selectedIndex] == "Approve") "approved" else "rejected", "note", value(note))
            val key = keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }; task({ getApi().command("/api/v1/royalty-statements/imports/$id/review", body, key) }) { statementDetail(id, 0, importer) }
        })
    }

    /**
     * Shows a listening page's status and target stores, with a public link, and a publish or
     * pause toggle.
     */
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
            // The public page opens only for a published page with targets whose path matches the
            // expected pattern of a 36-character id and a slug.
            if (published && available && Regex("/listen/[a-f0-9-]{36}/[a-z0-9-]+").matches(path)) {
                panel.addView(button("Open public page") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.origin + path))) })
            }
            // Published pages can be paused. Unpublished pages can be published only when they
            // have targets. Otherwise no toggle appears.
            if (published || available) {
                val key = UUID.randomUUID().toString()
                panel.addView(button(if (published) "Pause listening page" else "Publish listening page") {
                    task({ api.command(route + if (published) "/pause" else "/publish", ApiClient.`object`("version", data.getInt("version")), key) }) { manageSmartLink(id) }
                })
            }
            panel.addView(button("Back to Smart Links") { openModule("smart-links") })
        }
    }

    private fun linkReport(id: String, from: String, to: String) {
        page("Smart Link Performance", true)
        val route = "/api/v1/smart-link-performance/reports/$id"
        // An empty from means the server's default range; otherwise both dates are sent
        // URL-encoded.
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
                // Only the digit shape of each date is checked. Calendar validity is left to the
                // server.
                if (Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(start) && Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(end)) linkReport(id, start, end)
                else status.setText(R.string.date_format_required)
            })
            panel.addView(button("Back to reports") { openModule("smart-link-performance") })
        }
    }

    /**
     * Adds the invitation's role and expiry, plus share, new-link and revoke actions according to
     * the row's flags.
     */
    private fun invitationActions(row: JSONObject) {
        val root = "/api/v1/users/invitations/${row.optString("id")}"
        panel.addView(text("${label(row.optString("role_key"))} · Expires ${row.optString("expires_at")}", 14, false))
        if (row.optBoolean("can_share")) panel.addView(button("Share invitation") {
            task({ api.get(root + "/share") }) { data ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                // The shared link puts the code after #invite=, the marker that acceptInvitation
                // strips from a pasted link.
                send.putExtra(Intent.EXTRA_TEXT, "${api.origin}/register.html#invite=${data.optString("code")}")
                startActivity(Intent.createChooser(send, "Send privately to ${row.optString("email")}"))
            }
        })
        if (row.optBoolean("can_rotate")) addVersionedCommand("New invitation link", "$root/rotate", row) { openModule("users") }
        if (row.optBoolean("can_revoke")) addVersionedCommand("Revoke invitation", "$root/revoke", row) { openModule("users") }
    }

    /**
     * Lists members one page at a time. Where allowed, each gets a suspend or restore toggle that
     * reloads the same page.
     */
    private fun userMembers(cursor: String) {
        page("Workspace members", true)
        task({ api.get("/api/v1/users/members" + (if (cursor.isEmpty()) "" else "?cursor=${Uri.encode(cursor)}")) }) { data ->
            for (row in data.optJSONArray("data").objects()) {
                panel.addView(text("${row.optString("first_name")} ${row.optString("last_name")}", 18, true))
                panel.addView(text("${row.optString("email")} · ${label(row.optString("role_key"))} · ${label(row.optString("status"))}", 15, false))
                val active = "active" == row.optString("status")
                // The toggle follows the member status: active members can be suspended, and any
                // other status offers restore.
                if (row.optBoolean("can_manage")) addVersionedCommand(
                    if (active) "Suspend access" else "Restore access",
                    "/api/v1/users/members/${row.optString("id")}${if (active) "/suspend" else "/restore"}",
                    row,
                    Runnable { userMembers(cursor) }
                )
            }
            val next = data.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More members") { userMembers(next) })
            panel.addView(button("Back to invitations") { openModule("users") })
        }
    }

    /**
     * Adds a button that asks for confirmation, then posts the row's version to route. The key is
     * made when the button is drawn and reused for every confirmation of it. Reading the version
     * happens on the worker, so a missing version shows as a task error.
     */
    private fun addVersionedCommand(title: String, route: String, row: JSONObject, refresh: Runnable) {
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

    /**
     * Lists the artist profiles available to the user. Choosing one starts a new request by
     * listing that artist's approved releases.
     */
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

    /**
     * A null request means a new request is being built. Otherwise the chosen release is added as
     * evidence to that existing request, and Back returns to its detail.
     */
    private fun oacReleases(artist: JSONObject, cursor: String, request: JSONObject?) {
        page("Choose an approved release", true)
        panel.addView(text(artist.optString("name"), 18, true))
        task({ api.get("/api/v1/oac/artists/" + artist.getString("id") + "/releases" + cursorQuery(cursor)) }) { data ->
            val rows = data.optJSONArray("data")
            if (rows == null || rows.length() == 0) panel.addView(text("No approved release is available under this artist’s label.", 16, false))
            for (release in rows.objects()) panel.addView(button(release.optString("title")) { oacEvidence(artist, release, request) })
            val next = data.optString("next_cursor", "")
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More releases") { oacReleases(artist, next, request) })
            panel.addView(button("Back") { if (request == null) oacArtists("") else oacDetail(request.optString("id")) })
        }
    }
    /**
     * Returns an empty string for the first page, otherwise a query string carrying the
     * URL-encoded cursor.
     */
    private fun cursorQuery(cursor: String) = if (cursor.isEmpty()) "" else "?cursor=${Uri.encode(cursor)}"

    /**
     * When creating, it needs a channel, a video link and the authority box. When adding evidence,
     * only the video link is needed, together with the request's version.
     */
    private fun oacEvidence(artist: JSONObject, release: JSONObject, request: JSONObject?) {
        val creating = request == null
        page(if (creating) "Request Official Artist Channel" else "Supply release evidence", true)
        panel.addView(text("${artist.optString("name")} · ${release.optString("title")}", 18, true))
        val channel: EditText? = if (creating) input("YouTube channel ID or channel link", "", InputType.TYPE_CLASS_TEXT) else null
        val video = input("Public YouTube release video link", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // The box is always created, but it is shown and checked only when creating.
        val authority = MaterialCheckBox(this)
        if (creating) {
            authority.setText(R.string.artist_channel_authority_confirmation)
            panel.addView(authority)
        }
        // The same request body always reuses the same request key.
        val keys = linkedMapOf<String, String>()
        panel.addView(button(if (creating) "Request OAC" else "Save evidence") {
            if (value(video).isEmpty() || (creating && (value(channel!!).isEmpty() || !authority.isChecked))) {
                status.setText(R.string.artist_channel_details_required)
                return@button
            }
            // The evidence array holds exactly one release and link pair per submit.
            val evidence = JSONArray().put(ApiClient.`object`("release_id", release.optString("id"), "youtube_url", value(video)))
            val body = if (creating) ApiClient.`object`(
                "artist_id", artist.optString("id"), "channel_id", value(channel!!), "authority_confirmed", true, "evidence", evidence
            ) else ApiClient.`object`("version", request!!.optInt("version"), "evidence", evidence)
            val route = "/api/v1/oac/requests" + if (creating) "" else "/${request!!.optString("id")}/evidence"
            val key = keys.computeIfAbsent(body.toString(), { UUID.randomUUID().toString() })
            task({ api.command(route, body, key) }) { oacDetail(it.optString("id")) }
        })
    }

    /**
     * Shows an artist channel request with its links, its history, and the actions the server
     * allows.
     */
    private fun oacDetail(id: String) {
        page("OAC request details", true)
        val route = "/api/v1/oac/requests/$id"
        task({ getApi().get(route) }) { request ->
            panel.addView(text("${request.optString("name")} · ${label(request.optString("status"))}", 18, true))
            if (!request.isNull("provider_reference")) panel.addView(text(request.optString("provider_reference"), 15, false))
            if (request.optBoolean("can_submit_handoff"))
                panel.addView(
                    text(
                        "You reserved the handoff. Check for an existing partner case before submitting. " +
                            "Record its reference, or mark Uncertain if the result is unknown.", 15, false
                    )
                )
            // Links are shown only when they match the strict patterns in oacYouTubeLink; other
            // values are silently left out.
            oacYouTubeLink("Open artist channel", request.optString("channel_url"))
            request.optJSONArray("evidence").objects().forEach {
                oacYouTubeLink(it.optString("title"), it.optString("youtube_url"))
            }
            panel.addView(text("Status history", 17, true))
            request.optJSONArray("history").objects().forEach {
                panel.addView(text("${label(it.optString("status"))} · ${it.optString("note")}", 14, false))
            }
            if (request.optBoolean("can_cancel"))
                addVersionedCommand("Cancel OAC request", "$route/cancel", request) {
                    oacDetail(id)
                }
            if (request.optBoolean("can_add_evidence"))
                panel.addView(
                    button("Supply evidence") {
                        // Builds a minimal artist object from the request's artist id and name,
                        // which is all oacReleases reads from an artist.
                        oacReleases(
                            ApiClient.`object`(
                                "id",
                                request.optString("artist_id"),
                                "name",
                                request.optString("name")
                            ),
                            "",
                            request
                        )
                    }
                )
            val next = request.optJSONArray("next_statuses")
            // The operator form opens only when the server lists at least one next status.
            if (next != null && next.length() > 0)
                panel.addView(button("Record operator update") { oacUpdate(request, next) })
            panel.addView(button("Back to OAC requests") { openModule("oac") })
        }
    }

    /**
     * Adds a button only for an exact channel URL or watch URL with fixed id lengths. Anything
     * else, including other hosts or extra parameters, gets no button.
     */
    private fun oacYouTubeLink(title: String, link: String) {
        if (Regex(
                """https://www\.youtube\.com/(channel/UC[A-Za-z0-9_-]{22}|watch\?v=[A-Za-z0-9_-]{11})"""
            ).matches(link)
        ) panel.addView(button(title) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) })
    }

    /**
     * Records an operator status change with a required note and a verification flag. The partner
     * reference is sent only when moving to submitted and when it is filled in.
     */
    private fun oacUpdate(request: JSONObject, next: JSONArray) {
        page("Record OAC status", true)
        val choice = choices("Next status", ArrayList<String>().apply {
            for (index in 0 until next.length()) add(label(next.optString(index)))
        })
        val reference = input("Partner reference (first handoff)", "", TYPE_CLASS_TEXT)
        val note = input("Review note or partner decision evidence", "", TYPE_CLASS_TEXT)
        val verified = MaterialCheckBox(this).apply {
            setText(R.string.partner_evidence_confirmation)
        }
        panel.addView(verified)
        val keys = LinkedHashMap<String, String>()
        val id = request.optString("id")
        panel.addView(button("Save OAC status") {
            // Labels were built from next in the same order, so the selected index reads the raw
            // status.
            val state = next.optString(choice.selectedIndex)
            val explanation = value(note)
            if (explanation.isEmpty()) {
                status.setText(R.string.partner_review_evidence_required)
                return@button
            }
            val body = ApiClient.`object`(
                "version",
                request.optInt("version"),
                "status",
                state,
                "note",
                explanation,
                "partner_verified",
                verified.isChecked
            )
            if ("submitted" == state && value(reference).isNotEmpty())
                put(body, "provider_reference", value(reference))
            // The same body reuses its key, so a repeated submit is not recorded twice.
            val key = keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/oac/requests/$id/status", body, key) }) {
                oacDetail(id)
            }
        })
    }

    /**
     * Lists releases for a claim removal, with paging gated on the cursor shape.
     */
    private fun claimReleases(cursor: String) {
        page("Choose an approved release", true)
        task({
            getApi().get(
                "/api/v1/claim-release/releases" +
                        if (cursor.isEmpty()) "" else "?cursor=${Uri.encode(cursor)}"
            )
        }) { releases ->
            val rows = releases.optJSONArray("data")
            if (rows == null || rows.length() == 0)
                panel.addView(text("No approved release is available.", 16, false))
            rows.objects().forEach { release ->
                panel.addView(button(release.optString("title")) { claimForm(release) })
            }
            releases.optString("next_cursor", "").takeIf {
                it.matches(Regex("[0-9a-f-]{36}"))
            }?.let { next ->
                panel.addView(button("More releases") { claimReleases(next) })
            }
            panel.addView(button("Back to claims") { openModule("claim-release") })
        }
    }

    /**
     * Asks for a video URL and the authority confirmation before creating the claim request.
     */
    private fun claimForm(release: JSONObject) {
        page("Request claim removal", true)
        panel.addView(text(release.optString("title"), 18, true))
        val url = input("YouTube video URL", "", TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI)
        val authority = MaterialCheckBox(this).apply {
            setText(R.string.claim_removal_authority_confirmation)
        }
        panel.addView(authority)
        val keys = LinkedHashMap<String, String>()
        panel.addView(button("Request claim removal") {
            val link = value(url)
            if (link.isEmpty() || !authority.isChecked) {
                status.setText(R.string.claim_video_details_required)
                return@button
            }
            val body = ApiClient.`object`(
                "release_id",
                release.optString("id"),
                "platform",
                "youtube",
                "url",
                link,
                "authority_confirmed",
                true
            )
            // The key depends on the link alone, so resubmitting the same video for this release
            // reuses it.
            val key = keys.getOrPut(link) { UUID.randomUUID().toString() }
            task({ getApi().command("/api/v1/claim-release/requests", body, key) }) { created ->
                claimDetail(created.optString("id"))
            }
        })
    }

    /**
     * Shows a claim with its status, links and history. Cancel, status recording and the platform
     * action appear according to the server fields.
     */
    private fun claimDetail(id: String) {
        page("Claim details", true)
        val route = "/api/v1/claim-release/requests/$id"
        task({ getApi().get(route) }) { request ->
            panel.addView(text("${request.optString("title")} · ${request.optString("label")}", 18, true))
            panel.addView(text(label(request.optString("status")), 16, false))
            if (!request.isNull("partner_reference")) {
                panel.addView(text(request.optString("partner_reference"), 15, false))
            }
            val url = request.optString("url")
            if (Regex("https://www\\.youtube\\.com/watch\\?v=[A-Za-z0-9_-]{11}").matches(url))
                panel.addView(
                    button("Open YouTube video") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                )
            if (request.optBoolean("can_cancel")) addVersionedCommand("Cancel request", "$route/cancel", request) {
                claimDetail(id)
            }
            request.optJSONArray("next_statuses")?.takeIf { it.length() > 0 }?.let {
                claimStatus(route, id, request, it)
            }
            request.optJSONObject("youtube_action")?.let {
                claimYouTube(route, id, request, it)
            }
            if ("youtube_content_id" == request.optString("execution_source")) panel.addView(
                text("YouTube Content ID", 15, false)
            )
            request.optJSONArray("history").objects().forEach { event ->
                val evidence = event.optString("evidence", "")
                panel.addView(
                    text(
                        label(event.optString("status")) +
                                " · " + event.optString("created_at") + " UTC" +
                                if (evidence.isEmpty()) "" else " · $evidence", 14, false
                    )
                )
            }
            panel.addView(button("Back to claims") { openModule("claim-release") })
        }
    }

    /**
     * Adds one of two actions. Release needs a claim id and a confirmation box, and sends the
     * asset id given by the server. Any other action posts just the action name and version. Both
     * are sent without a key.
     */
    private fun claimYouTube(route: String, id: String, request: JSONObject, action: JSONObject) {
        val release = "release" == action.optString("action")
        val claim = if (release) input("YouTube Content ID claim ID", "", TYPE_CLASS_TEXT) else null
        val confirm = MaterialCheckBox(this)
        if (release) {
            panel.addView(text("Approved YouTube asset · ${action.optString("asset_id")}", 15, false))
            confirm.setText(R.string.claim_release_verification_confirmation)
            panel.addView(confirm)
        }
        panel.addView(
            button(if (release) "Release this YouTube claim" else "Check original YouTube claim") {
                val body = ApiClient.`object`("action", action.optString("action"), "version", request.optInt("version"))
                if (release) {
                    if (value(claim!!).isEmpty() || !confirm.isChecked) {
                        status.setText(R.string.claim_release_details_required)
                        return@button
                    }
                    put(body, "claim_id", value(claim))
                    put(body, "asset_id", action.optString("asset_id"))
                    put(body, "confirm", true)
                }
                task({ getApi().request("POST", "$route/youtube", body, null) }) { claimDetail(id) }
            }
        )
    }

    /**
     * Moving to submitted requires a partner reference. Every other status requires evidence text.
     * Only the required one of the two is sent.
     */
    private fun claimStatus(route: String, id: String, request: JSONObject, next: JSONArray) {
        val choice = choices("Next status", ArrayList<String>().apply {
            for (index in 0 until next.length()) add(label(next.optString(index)))
        })
        val reference = input("Partner reference", "", TYPE_CLASS_TEXT)
        val evidence = input("Review or partner evidence", "", TYPE_CLASS_TEXT)
        val keys = LinkedHashMap<String, String>()
        panel.addView(button("Save claim status") {
            val state = next.optString(choice.selectedIndex)
            val body =
                ApiClient.`object`(
                    "version", request.optInt("version"), "status", state
                )
            if ("submitted" == state) {
                if (value(reference).isEmpty()) {
                    status.setText(R.string.claim_partner_reference_required)
                    return@button
                }
                put(body, "partner_reference", value(reference))
            } else {
                if (value(evidence).isEmpty()) {
                    status.setText(R.string.claim_review_evidence_required)
                    return@button
                }
                put(body, "evidence", value(evidence))
            }
            val key = keys.getOrPut(body.toString()) { UUID.randomUUID().toString() }
            task({ getApi().command("$route/status", body, key) }) { claimDetail(id) }
        })
    }

    /**
     * Lists releases with live destinations. Paging uses the cursor only when it has the expected
     * shape.
     */
    private fun takedownReleases(cursor: String) {
        page("Choose a live release", true)
        task({ api.get("/api/v1/takedown/releases${if (cursor.isEmpty()) "" else "?cursor=" + Uri.encode(cursor)}") }) {
            val releases = it.optJSONArray("data"); if (releases == null || releases.length() == 0) panel.addView(text("No live destinations are eligible.", 16, false))
            releases.objects().forEach { release -> panel.addView(button(release.optString("title")) { takedownForm(release) }) }
            val next = it.optString("next_cursor", "")
            // Only offer paging when the cursor has the expected UUID shape.
            if (Regex("[0-9a-f-]{36}").matches(next)) panel.addView(button("More releases") { takedownReleases(next) })
            panel.addView(button("Back to takedowns") { openModule("takedown") })
        }
    }

    /**
     * Loads the release's destinations and draws one checkbox per destination. The reason and
     * authority fields are added only when at least one destination exists.
     */
    private fun takedownForm(release: JSONObject) {
        page("Request store removal", true); val releaseId = release.optString("id")
        panel.addView(text(release.optString("title"), 18, true))
        task({ api.get("/api/v1/takedown/releases/$releaseId/destinations").getJSONArray("data") }) { destinations ->
            val checks = linkedMapOf<String, MaterialCheckBox>()
            (0 until destinations.length()).forEach { index -> val destination = destinations.optJSONObject(index); val check = MaterialCheckBox(this); check.text = destination.optString("store_key"); checks[destination.optString("id")] = check; panel.addView(check) }
            if (checks.isEmpty()) { panel.addView(text("There are no eligible stores for this release.", 16, false)); return@task }
            val reason = input("Reason", "", InputType.TYPE_CLASS_TEXT)
            val authority = MaterialCheckBox(this); authority.setText(R.string.store_removal_authority_confirmation); panel.addView(authority)
            // One idempotency key per distinct request body, so repeated taps resend the same key.
            val keys = mutableMapOf<String, String>()
            panel.addView(button("Request takedown") {
                // Every checked destination id is collected in display order. At least one, a
                // reason and the authority box are all required.
                val selected = JSONArray(); checks.forEach { if (it.value.isChecked) selected.put(it.key) }; val explanation = value(reason)
                if (selected.length() == 0 || explanation.isEmpty() || !authority.isChecked) { status.setText(R.string.store_removal_details_required); return@button }
                val body = ApiClient.`object`("release_id", releaseId, "destinations", selected, "reason", explanation, "authority_confirmed", true)
                val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
                task({ api.command("/api/v1/takedown/requests", body, key) }) { takedownDetail(it.optString("id")) }
            })
        }
    }

    /**
     * Shows each destination's status and reference. Managers get an update button for
     * destinations that have next statuses.
     */
    private fun takedownDetail(requestId: String) {
        page("Takedown details", true)
        task({ api.get("/api/v1/takedown/requests/$requestId") }) { request ->
            panel.addView(text("${request.optString("title")} · ${label(request.optString("status"))}", 18, true))
            panel.addView(text(request.optString("reason"), 15, false))
            request.optJSONArray("destinations").objects().forEach { destination ->
                panel.addView(text("${destination.optString("store_key")} · ${label(destination.optString("status"))}", 16, true))
                if (!destination.isNull("external_reference")) panel.addView(text(destination.optString("external_reference"), 14, false))
                val next = destination.optJSONArray("next_statuses"); if (request.optBoolean("can_manage") && next != null && next.length() > 0) panel.addView(button("Record partner update") { takedownUpdate(requestId, destination, next) })
            }
            panel.addView(button("Back to takedowns") { openModule("takedown") })
        }
    }

    /**
     * Records a partner update for one destination. Inside this method status is the Dropdown, so
     * the activity's status line is reached as this.status.
     */
    private fun takedownUpdate(requestId: String, destination: JSONObject, statuses: JSONArray) {
        page("Record partner update", true); panel.addView(text(destination.optString("store_key"), 18, true))
        val choices = ArrayList<String>(); (0 until statuses.length()).forEach { choices.add(label(statuses.optString(it))) }
        val status = choices("Status", choices); val partner = input("Partner request reference", "", InputType.TYPE_CLASS_TEXT)
        // One idempotency key per distinct request body, so repeated taps resend the same key.
        val evidence = input("Partner evidence or reason", "", InputType.TYPE_CLASS_TEXT); val keys = mutableMapOf<String, String>()
        panel.addView(button("Save update") {
            // Evidence is required, while the partner reference is optional and added only when it
            // is filled in.
            val value = value(evidence); if (value.isEmpty()) { this.status.setText(R.string.store_removal_evidence_required); return@button }
            val body = ApiClient.`object`("status", statuses.optString(status.selectedIndex), "version", destination.optInt("version"), "evidence", value)
            if (value(partner).isNotEmpty()) put(body, "partner_reference", value(partner))
            val key = keys.computeIfAbsent(body.toString()) { UUID.randomUUID().toString() }
            task({ api.command("/api/v1/takedown/requests/$requestId/destinations/${destination.getString("id")}/status", body, key) }) { takedownDetail(requestId) }
        })
    }

    /**
     * Lists provider payment events, newest pages first. Each next page is requested with the
     * before cursor from the last response.
     */
    private fun walletProviderEvents(before: String) {
        page("Provider payment events", true)
        panel.addView(text("Check the original payment and refunds in the provider portal before requesting a reversal.", 16, false))
        task({ api.get("/api/v1/wallet/provider-events${if (before.isEmpty()) "" else "?before=" + Uri.encode(before)}") }) { payload ->
            val events = payload.optJSONArray("data"); if (events == null || events.length() == 0) panel.addView(text("No provider events.", 16, false))
            events.objects().forEach { event ->
                val gateway = if ("payu" == event.optString("gateway")) "PayU" else "Razorpay"
                val amount = event.optString("amount_minor"); val currency = event.optString("currency")
                // INR minor units are shown with two decimals. For example, 12345 becomes INR
                // 123.45. Other currencies show raw minor units.
                val formatted = if ("INR" == currency) "INR ${BigDecimal(amount).movePointLeft(2).toPlainString()}" else "$amount $currency minor units"
                panel.addView(text("$gateway · ${event.optString("event_type").replace('.', ' ')} · $formatted", 16, true))
                panel.addView(text(event.optString("provider_reference"), 14, false))
                panel.addView(text(if (event.isNull("topup_id")) "No credited top-up matched" else "Top-up ${event.optString("topup_id")}", 14, false))
            }
            // Earlier events are offered whenever next_cursor is present and not null, whatever
            // its shape.
            if (!payload.isNull("next_cursor")) panel.addView(button("Earlier events") { walletProviderEvents(payload.optString("next_cursor")) })
            panel.addView(button("Back to wallet") { openModule("wallet") })
        }
    }

    /**
     * Lists top-up orders. Pending ones get a check button, which posts with no key and then
     * reloads the list.
     */
    private fun walletTopupHistory() {
        page("Wallet top-up history", true)
        task({ api.get("/api/v1/wallet/topups") }) { payload ->
            val orders = payload.optJSONArray("data"); if (orders == null || orders.length() == 0) panel.addView(text("No top-up orders.", 16, false))
            orders.objects().forEach { order ->
                val gateway = if ("payu" == order.optString("gateway")) "PayU" else "Razorpay"
                val state = if ("test_verified" == order.optString("status")) "Test payment verified" else label(order.optString("status"))
                panel.addView(text("$gateway · INR ${order.optString("amount")} · $state", 16, false))
                if ("pending" == order.optString("status")) {
                    val path = "/api/v1/wallet/topups/${order.optString("id")}/check"
                    panel.addView(button("Check payment") { task({ api.request("POST", path, JSONObject(), null) }) { walletTopupHistory() } })
                }
            }
            panel.addView(button("Back to wallet") { openModule("wallet") })
        }
    }

    // Withdrawal list and form screens, the create-record form, the release submission
    // page.
    private fun withdrawals(cursor: String): Unit = page("Withdrawals", true).also {
        // Shows withdrawal requests one page at a time. Reserved ones can be cancelled after
        // confirmation.
        panel.addView(text("Funds are reserved for review. Transfers are disabled in this build.", 16, false))
        task({ getApi().get("/api/v1/withdrawals/requests" + if (cursor.isEmpty()) "" else "?cursor=$cursor") }) { data ->
            panel.addView(button("New request") { withdrawalForm() })
            val items = data.optJSONArray("data")
            if (items == null || items.length() == 0) panel.addView(text("No requests on this page.", 16, false))
            items.objects().forEach { row ->
                panel.addView(text("${row.optString("currency")} ${row.optString("amount")}", 18, true))
                panel.addView(text("${label(row.optString("source"))} · ${label(row.optString("status"))}", 15, false))
                if ("reserved" == row.optString("status")) {
                    // One key per drawn row, reused for every confirmed cancel of that row.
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
            if (next.matches(Regex("[0-9a-f-]{36}"))) panel.addView(button("Next page") { withdrawals(next) })
            if (cursor.isNotEmpty()) panel.addView(button("First page") { withdrawals("") })
        }
    }

    /**
     * Loads balance sources and verified destinations. Both must be non-empty before the form is
     * shown.
     */
    private fun withdrawalForm() {
        page("Request withdrawal", true)
        task({ getApi().get("/api/v1/withdrawals/options") }) { data ->
            val sources = data.optJSONArray("sources"); val destinations = data.optJSONArray("destinations")
            if (sources == null || destinations == null || sources.length() == 0 || destinations.length() == 0) {
                panel.addView(text("No eligible balance or verified destination is available.", 16, false))
                panel.addView(button("Back to withdrawals") { withdrawals("") })
                return@task
            }
            val sourceNames = arrayListOf<String>(); val destinationNames = arrayListOf<String>()
            for (i in 0 until sources.length()) sources.optJSONObject(i).also {
                // The minimum is shown in major units using the currency's exponent. For example,
                // 50000 minor INR becomes 500.00.
                val currency = it.optString("currency"); val minimum = BigDecimal.valueOf(it.optLong("minimum_minor"), exponent(currency)).toPlainString()
                sourceNames.add("${label(it.optString("source"))} · $currency ${it.optString("available")} · minimum $minimum")
            }
            for (i in 0 until destinations.length()) destinations.optJSONObject(i).also {
                destinationNames.add("${label(it.optString("destination_type"))} · ${it.optString("verified_at")}")
            }
            val source = choices("Balance source", sourceNames); val destination = choices("Verified destination", destinationNames)
            val amount = input("Amount", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            // One key serves every reservation sent from this form instance.
            val key = UUID.randomUUID().toString()
            panel.addView(button("Reserve funds") {
                val balance = sources.optJSONObject(source.selectedIndex); val method = destinations.optJSONObject(destination.selectedIndex)
                // minor throws IllegalArgumentException for bad text and ArithmeticException from
                // the exact conversion; both are RuntimeExceptions and show the same message.
                val units = try { minor(value(amount), balance.optString("currency")) } catch (e: RuntimeException) { status.setText(R.string.valid_withdrawal_amount_required); return@button }
                // The minimum is compared in minor units, so it matches the value that will be
                // sent.
                if (units < balance.optLong("minimum_minor")) { status.setText(R.string.withdrawal_below_minimum); return@button }
                val body = ApiClient.`object`("source", balance.optString("source"), "amount_minor", units, "currency", balance.optString("currency"), "destination_id", method.optString("id"))
                task({ getApi().command("/api/v1/withdrawals/requests", body, key) }) { withdrawals("") }
            })
        }
    }

    /**
     * Loads the records each reference field can point to, up to 100 per referenced module, then
     * builds the form. Each referenced slug gets the same check as openModule before it goes into
     * a path.
     */
    private fun createPage(slug: String, definition: JSONObject) {
        page("Create ${label(slug)}", true)
        val references = definition.optJSONObject("references")
        task({
            val result = linkedMapOf<String, JSONArray>()
            if (references != null) for (name in references.keys()) {
                val module = references.getString(name)
                if (!module.matches(Regex("[a-z][a-z-]*"))) throw IOException("Invalid module reference.")
                result[name] = getApi().get("/api/v1/$module/records?limit=100").getJSONArray("data")
            }
            result
        }) { resolved ->
            buildForm(slug, definition, resolved)
        }
    }

    /**
     * Each schema key becomes either a dropdown, for an enum type or a reference, or a text field.
     * fields maps each key to a writer that adds its value to the body only when it is non-empty.
     */
    private fun buildForm(slug: String, definition: JSONObject, references: Map<String, JSONArray>) {
        val fields = linkedMapOf<String, (JSONObject) -> Unit>()
        val schema = definition.optJSONObject("fields") ?: JSONObject()
        for (key in schema.keys()) {
            val type = schema.optString(key)
            if (type.startsWith("enum:") || key in references) {
                val labels = arrayListOf<String>(); val values = arrayListOf<String>()
                if (key in references) {
                    // Reference dropdowns start with an empty Choose… entry, so leaving it
                    // selected omits the key.
                    labels.add("Choose…"); values.add("")
                    references.getValue(key).let { records -> for (index in 0 until records.length()) records.optJSONObject(index).also { labels.add(it.optString("name", it.optString("title"))); values.add(it.optString("id")) } }
                } else type.substring(5).split(",").forEach { values.add(it); labels.add(label(it)) }
                val choice = choices(label(key), labels)
                fields[key] = { body -> values[choice.selectedIndex].takeIf { it.isNotEmpty() }?.let { put(body, key, it) } }
            } else {
                // Keys ending in _minor are labelled without the suffix and get a decimal
                // keyboard, because the user types major units.
                val minor = key.endsWith("_minor")
                val field = input((if (minor) label(key.removeSuffix("_minor")) else label(key)) + if (type == "date") " (YYYY-MM-DD)" else "",
                    if (key == "currency") "INR" else "", if (minor) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT)
                fields[key] = { body -> value(field).takeIf { it.isNotEmpty() }?.let { put(body, key, it) } }
            }
        }
        // One key for every save from this form.
        val key = UUID.randomUUID().toString()
        panel.addView(button("Save") {
            val body = JSONObject()
            try { fields.values.forEach { it(body) }
                // Minor-unit fields are converted after all values are collected, using the typed
                // currency or INR. For example, 12.50 with INR becomes 1250.
                fields.keys.forEach { name -> if (name.endsWith("_minor") && body.has(name)) put(body, name, minor(body.optString(name), body.optString("currency", "INR"))) }
            } catch (e: RuntimeException) { status.setText(R.string.amount_and_fields_required); return@button }
            task({ getApi().command(definition.optString("create_path"), body, key) }) { openModule(slug) }
        })
    }

    /**
     * Submits a draft release. It clears earlier picks, loads the current terms, then uploads the
     * audio and artwork and sends both asset ids with the release version and the terms id.
     */
    private fun submitPage(release: JSONObject) {
        audio = null; artwork = null
        page("Submit release for review", true); panel.addView(text(release.optString("title"), 18, true))
        task({ getApi().get("/api/v1/music-release/terms").optJSONObject("terms") }) { terms ->
            if (terms == null) { status.setText(R.string.distribution_terms_required); return@task }
            panel.addView(text(terms.optString("body"), 16, false))
            val confirmation = MaterialCheckBox(this).apply { setText(R.string.distribution_rights_confirmation) }; panel.addView(confirmation)
            panel.addView(button("Choose WAV or MP3 audio") { picker(AUDIO, arrayOf("audio/wav", "audio/x-wav", "audio/mpeg")) })
            panel.addView(button("Choose JPEG artwork") { picker(ARTWORK, arrayOf("image/jpeg")) })
            // The status line is rebuilt for this screen and shows the cleared picks.
            picked = text("", 15, false); panel.addView(picked); showPicked()
            val key = UUID.randomUUID().toString()
            panel.addView(button("Upload and submit") {
                if (!confirmation.isChecked || audio == null || artwork == null) { status.setText(R.string.release_files_and_rights_required); return@button }
                // The picks are copied before the task, so a document chosen while the upload runs
                // does not change what is sent.
                val sourceAudio = audio; val sourceArtwork = artwork
                task({
                    var audioFile: File? = null; var artworkFile: File? = null
                    // Both files are cached before either upload, and both copies are deleted
                    // however the job ends.
                    try { audioFile = cache(requireNotNull(sourceAudio)); artworkFile = cache(requireNotNull(sourceArtwork))
                        val audioId = getApi().upload(audioFile, "audio", SubmitPageAudioIdProgress(this))
                        val artworkId = getApi().upload(artworkFile, "artwork", SubmitPageArtIdProgress(this))
                        getApi().command("/api/v1/music-release/records/${release.optString("id")}/submit", ApiClient.`object`("version", release.optInt("version"),
                            "audio_asset_id", audioId, "artwork_asset_id", artworkId, "legal_version_id", terms.optString("id"), "rights_confirmed", true), key)
                    } finally { audioFile?.delete(); artworkFile?.delete() }
                }) { openModule("music-release") }
            })
        }
    }

    /**
     * Can be called from any thread. It posts the message to the UI thread and skips it once the
     * activity is destroyed.
     */
    internal fun showProgress(message: String) {
        runOnUiThread {
            if (!isDestroyed) {
                status.text = message
            }
        }
    }

    private fun picker(code: Int, types: Array<String>) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (types.size == 1) types[0] else "audio/*"
            putExtra(Intent.EXTRA_MIME_TYPES, types)
        }
        documentPickers.getValue(code).launch(intent)
    }

    /**
     * Stores the Uri for its kind. Audio and artwork update the release status line, and the other
     * kinds show a selection message.
     */
    private fun documentPicked(kind: Int, uri: Uri?) {
        when (kind) {
            STATEMENT_CSV -> {
                statementCsv = uri
                status.setText(R.string.statement_csv_selected)
            }
            VIDEO_MASTER -> {
                videoMaster = uri
                status.setText(R.string.video_master_selected)
            }
            MASTERING_AUDIO -> {
                masteringAudio = uri
                status.setText(R.string.audio_selected)
            }
            AUDIO -> {
                audio = uri
                showPicked()
            }
            ARTWORK -> {
                artwork = uri
                showPicked()
            }
        }
    }

    /**
     * Shows whether audio and artwork have been chosen, using the current field values.
     */
    private fun showPicked() {
        picked?.text = getString(
            R.string.release_file_status,
            getString(if (audio == null) R.string.release_audio_needed else R.string.audio_selected),
            getString(if (artwork == null) R.string.release_artwork_needed else R.string.release_artwork_selected),
        )
    }

    /**
     * Copies a document into a cache file with the release- prefix, which the startup cleanup also
     * removes. The running byte count is checked before each write. On any IOException or
     * RuntimeException the partial file is deleted and the error is rethrown.
     */
    private fun cache(uri: Uri): File {
        val file = File.createTempFile("release-", ".asset", cacheDir)
        try {
            contentResolver.openInputStream(uri).use { input ->
                FileOutputStream(file).use { output ->
                    if (input == null) throw IOException("The selected file cannot be read.")
                    val buffer = ByteArray(1 shl 16)
                    var copied = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        copied += read
                        // Stop before writing anything past the size limit
                        if (copied > ApiClient.MAX_FILE) throw IOException("Choose a file of at most 64 MiB.")
                        output.write(buffer, 0, read)
                    }
                }
            }
            return file
        } catch (error: IOException) {
            file.delete()
            throw error
        } catch (error: RuntimeException) {
            file.delete()
            throw error
        }
    }

    /**
     * Lists releases waiting for review in the current workspace. Each one opens its review page.
     */
    fun reviews() {
        page("Independent release review", true)
        task({ getApi().get("/api/v1/music-release/review-queue").getJSONArray("data") }) { queue ->
            if (queue.length() == 0) panel.addView(text("No pending releases in this workspace.", 16, false))
            for (index in 0 until queue.length()) {
                val release = queue.optJSONObject(index)
                panel.addView(button(release.optString("title")) { reviewPage(release.optString("id")) })
            }
        }
    }

    /**
     * Shows one release for review, with on-demand artwork and audio preview, a required reason,
     * and approve and reject buttons.
     */
    private fun reviewPage(releaseId: String) {
        page("Review release", true)
        val base = "/api/v1/music-release/review/$releaseId"
        task({ getApi().get("$base/package") }) { data ->
            val release = data.getJSONObject("release")
            panel.addView(text(release.optString("title"), 19, true))
            panel.addView(
                text(
                    "${label(release.optString("release_type"))} · ${release.optString("language")} · ${release.optString("release_date")}",
                    15,
                    false,
                ),
            )
            val assets = data.getJSONObject("assets")
            val artworkImage = ImageView(this).apply {
                contentDescription = "Submitted release artwork"
                adjustViewBounds = true
                maxHeight = dp(320)
            }
            panel.addView(
                button("Show artwork") {
                    task({
                        val artwork = assets.getJSONObject("artwork")
                        val artworkFile = reviewAsset(base, "artwork", artwork)
                        try {
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            // The first decode reads only the dimensions, so the full image is
                            // never loaded at this step.
                            BitmapFactory.decodeFile(artworkFile.absolutePath, bounds)
                            val pixels = maxOf(bounds.outWidth, bounds.outHeight)
                            // Aims for about 720 pixels on the long side. For example, 3000 pixels
                            // gives an inSampleSize of 4, and anything up to 1439 gives 1.
                            val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, pixels / 720) }
                            BitmapFactory.decodeFile(artworkFile.absolutePath, options) ?: throw IOException("Artwork could not be displayed.")
                        } finally {
                            // The artwork file is deleted as soon as it has been decoded.
                            artworkFile.delete()
                        }
                    }) { bitmap -> artworkImage.setImageBitmap(bitmap) }
                },
            )
            panel.addView(artworkImage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            panel.addView(
                button("Play or pause audio") {
                    // Once a player exists, taps only toggle it, and only after it is prepared.
                    // Taps during preparation are ignored.
                    previewPlayer?.let { player ->
                        if (!previewReady) return@button
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            player.start()
                        }
                        return@button
                    }
                    task({
                        val audioAsset = assets.getJSONObject("audio")
                        reviewAsset(base, "audio", audioAsset)
                    }) { audioFile ->
                        previewAudio = audioFile
                        val player = MediaPlayer()
                        previewPlayer = player
                        try {
                            FileInputStream(audioFile).use { input ->
                                player.setDataSource(input.fd)
                                player.setOnPreparedListener {
                                    // Ignores callbacks from a player that has since been replaced
                                    // or cleared.
                                    if (it == previewPlayer) {
                                        previewReady = true
                                        // Starts at once only while the window has focus;
                                        // otherwise the prepared player waits for a tap.
                                        if (hasWindowFocus()) {
                                            it.start()
                                        }
                                    }
                                }
                                // A playback error drops the player and its file, so the next tap
                                // downloads the preview again.
                                player.setOnErrorListener { _, _, _ ->
                                    clearPreview()
                                    status.setText(R.string.audio_playback_failed)
                                    true
                                }
                                player.prepareAsync()
                            }
                        } catch (_: IOException) {
                            clearPreview()
                            status.setText(R.string.audio_playback_failed)
                        } catch (_: RuntimeException) {
                            clearPreview()
                            status.setText(R.string.audio_playback_failed)
                        }
                    }
                },
            )
            val reason = input("Review reason", "", InputType.TYPE_CLASS_TEXT)
            // Each decision has its own key map, so an approve and a reject with the same reason
            // get different keys.
            for (decision in arrayOf("approved", "rejected")) {
                // One request key per reason text, so resubmitting the same reason reuses it
                val keys = mutableMapOf<String, String>()
                panel.addView(button(if (decision == "approved") "Approve" else "Reject") {
                    val reviewReason = value(reason)
                    if (reviewReason.isEmpty()) {
                        status.setText(R.string.review_reason_required)
                        return@button
                    }
                    // The key depends only on the reason text for this decision.
                    val key = keys.computeIfAbsent(reviewReason) { UUID.randomUUID().toString() }
                    task({ getApi().command("$base/decide", ApiClient.`object`("decision", decision, "reason", reviewReason), key) }) { reviews() }
                })
            }
        }
    }

    /**
     * Downloads a review asset into a cache file using the expected size and checksum. On failure
     * it deletes the file and rethrows; on success the caller owns the file.
     */
    private fun reviewAsset(base: String, kind: String, asset: JSONObject): File {
        val file = File.createTempFile("review-", ".asset", cacheDir)
        try {
            getApi().downloadReviewAsset(
                "$base/$kind",
                file,
                asset.getLong("byte_size"),
                asset.getString("checksum"),
            )
            return file
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /**
     * Lists each store delivery with its status and, when present, a store page link.
     */
    private fun deliveries(release: JSONObject) {
        page("Store delivery status", true)
        panel.addView(text(release.optString("title"), 18, true))
        task({
            getApi().get("/api/v1/music-release/records/${release.optString("id")}/deliveries")
                .getJSONArray("data")
        }) { data ->
            if (data.length() == 0) panel.addView(text("No delivery records yet.", 16, false))
            for (index in 0 until data.length()) {
                val delivery = data.optJSONObject(index)
                panel.addView(
                    text(
                        "${delivery.optString("store_key")} · ${label(delivery.optString("status"))}",
                        17,
                        true,
                    ),
                )
                val storeUrl = delivery.optString("confirmed_store_url")
                // Only https store links get a button.
                if (storeUrl.startsWith("https://")) {
                    panel.addView(
                        button("Open store page") {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
                        },
                    )
                }
            }
        }
    }

    /**
     * Returns the trimmed text, or an empty string for a null field.
     */
    private fun value(input: EditText?): String = input?.text?.toString()?.trim().orEmpty()

    /**
     * Makes a display label from a key by turning underscores and hyphens into spaces and
     * capitalizing the first character. For example, ready_for_approval becomes Ready for
     * approval.
     */
    private fun label(key: String): String {
        val clean = key.replace('_', ' ').replace('-', ' ')
        return clean.replaceFirstChar(Char::uppercaseChar)
    }

    /**
     * Turns a JSONException into IllegalArgumentException, so callers catching RuntimeException
     * also catch it.
     */
    private fun put(body: JSONObject, key: String, value: Any) {
        try {
            body.put(key, value)
        } catch (error: JSONException) {
            throw IllegalArgumentException(error)
        }
    }

    /**
     * Converts a major-unit amount string to minor units. Only digits with an optional fraction
     * are accepted, so signs, commas and spaces fail. For example, 12.5 INR becomes 1250, and
     * 1.234 INR is rejected for having three decimals.
     */
    private fun minor(amount: String, currency: String): Long {
        if (!amount.matches(Regex("[0-9]+(\\.[0-9]+)?"))) throw IllegalArgumentException("Invalid amount.")
        val decimal = BigDecimal(amount)
        val exponent = exponent(currency)
        if (decimal.scale() > exponent) throw IllegalArgumentException("Too many decimal places.")
        // longValueExact throws ArithmeticException when the value does not fit in a Long.
        val minor = decimal.movePointRight(exponent).longValueExact()
        // Zero is rejected along with anything above the upper bound.
        if (minor < 1 || minor > 9_000_000_000_000L) throw IllegalArgumentException("Amount out of range.")
        return minor
    }

    /**
     * Decimal places per currency: JPY 0, KWD 3, and 2 for any other code.
     */
    private fun exponent(currency: String): Int = when (currency) {
        "JPY" -> 0
        "KWD" -> 3
        else -> 2
    }
}

// Shows only rows whose search text contains every whitespace-separated term, ignoring case.
internal fun filterModules(items: List<Pair<String, MaterialButton>>, empty: TextView, value: String) {
    // Surrounding whitespace is trimmed and runs of whitespace split the terms. An empty query
    // gives no terms, so every row stays visible.
    val terms = value.trim().split(Regex("\\s+")).filter(String::isNotBlank)
    var matches = 0
    items.forEach { (search, row) ->
        val visible = terms.all { search.contains(it, ignoreCase = true) }
        row.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) matches += 1
    }
    // The no-match text shows only when no row is visible, including when there are no rows at
    // all.
    empty.visibility = if (matches == 0) View.VISIBLE else View.GONE
}
