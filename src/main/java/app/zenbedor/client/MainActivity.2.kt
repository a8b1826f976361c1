package app.zenbedor.client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var session: ApiClient? = null
    private lateinit var workspaces: JSONArray
    private var busy = false
    private val legalPages by lazy { AppLegalContent.pages(this) }
    companion object { private const val LEGAL_ACCOUNT_DELETION = "account-deletion"; private const val LEGAL_PRIVACY = "privacy"; private const val LEGAL_SUPPORT = "support" }


    private fun loginPage(server: String? = null) {
        session = null
        page("Sign in", false)
        panel.addView(text("Use the HTTPS address of your music platform and your existing account.", 16, false))
        val serverInput = input("Server address", server ?: getPreferences(MODE_PRIVATE).getString("server", "").orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val email = input("Email", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = input("Password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        panel.addView(primaryButton("Sign in") {
            // The password field is cleared as soon as it is read, so the secret does not stay in
            // the view while the request runs or after it fails.
            val server = value(serverInput); val login = value(email); val secret = password.text.toString(); password.setText("")
            // Signing in and fetching the workspace list happen in one background task, so both
            // come back together in a two-item array that the callback casts in the same order.
            task({ ApiClient(server).also { client -> client.login(login, secret) }.let { client -> arrayOf(client, client.get("/api/v1/workspaces").getJSONArray("data")) } }) { result ->
                session = result[0] as ApiClient; workspaces = result[1] as JSONArray
                // The server address is saved only after a successful sign-in, so a mistyped
                // address is not prefilled next time.
                getPreferences(MODE_PRIVATE).edit { putString("server", api.origin) }
                chooseWorkspace()
            }
        })
        panel.addView(button("Accept workspace invitation") { acceptInvitation(value(serverInput)) })
        // The typed address is captured so that coming back from the legal center refills the
        // sign-in form with it.
        panel.addView(button(getString(R.string.legal_center_title)) { val serverAddress = value(serverInput); legalCenter(serverAddress) { loginPage(serverAddress) } })
    }

    private fun acceptInvitation(server: String) {
        val signedIn = session
        page("Accept workspace invitation", signedIn != null)
        panel.addView(text("Paste the invitation code. Existing accounts can accept from the signed-in menu.", 15, false))
        val code = input("Invitation code", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val password = if (signedIn == null) input("New account password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) else null
        panel.addView(primaryButton("Join workspace") {
            // Accepts either a bare code or a pasted link. With a link, only the URL-decoded text
            // after "#invite=" is used, so "x#invite=ab%2Fc" becomes "ab/c".
            val invitation = value(code).let { raw -> if ("#invite=" in raw) Uri.decode(raw.substringAfter("#invite=")) else raw }
            // Empty when already signed in, because no password field is shown then.
            val newPassword = password?.text?.toString().orEmpty()
            password?.setText("")
            // A signed-in user reuses the session and gets a fresh workspace list back. Otherwise
            // a new client is used and the result is null, and the user is sent back to sign in.
            task({ val client = signedIn ?: ApiClient(server); client.acceptInvitation(invitation, newPassword); if (signedIn != null) client.get("/api/v1/workspaces").getJSONArray("data") else null }) { available ->
                if (signedIn == null) { getPreferences(MODE_PRIVATE).edit { putString("server", server) }; loginPage(); status.setText(R.string.invitation_accepted_sign_in) } else { workspaces = requireNotNull(available); chooseWorkspace() }
            }
        })
        panel.addView(button("Back") { if (signedIn == null) loginPage() else chooseWorkspace() })
    }

    fun chooseWorkspace() {
        // With no workspaces, the legal center, invitations and sign-out stay reachable so the
        // user is not stranded.
        if (workspaces.length() == 0) {
            page("Choose workspace", false); status.setText(R.string.no_active_workspace)
            panel.addView(button(getString(R.string.legal_center_title)) { legalCenter(api.origin) { chooseWorkspace() } })
            panel.addView(button("Accept workspace invitation") { acceptInvitation(api.origin) })
            panel.addView(button("Sign out", ::logout)); return
        }
        // A single workspace is selected automatically and the picker is skipped.
        if (workspaces.length() == 1) { api.workspace = workspaces.optJSONObject(0).optString("id"); dashboard(); return }
        page("Choose workspace", false)
        panel.addView(button(getString(R.string.legal_center_title)) { legalCenter(api.origin) { chooseWorkspace() } })
        for (index in 0 until workspaces.length()) { val value = workspaces.optJSONObject(index); panel.addView(button("${value.optString("name")} · ${value.optString("role_key")}") { api.workspace = value.optString("id"); dashboard() }) }
        panel.addView(button("Sign out", ::logout))
    }

    /**
     * The client is captured before the task starts, so the logout goes to the session that was
     * active when it was requested.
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
        "Release review" to { releaseReviews() },
        getString(R.string.legal_center_title) to { legalCenter(api.origin) { profile() } },
        "Accept workspace invitation" to { acceptInvitation(api.origin) },
        "Sign out" to { logout() })

    private fun showMenu(anchor: View, gravity: Int, vararg entries: Pair<String, () -> Unit>) {
        PopupMenu(this, anchor, gravity).apply {
            // Each item's id is its index in entries, which the click listener uses to find the
            // action.
            entries.forEachIndexed { index, (title) -> menu.add(Menu.NONE, index, index, title) }
            // Clicks are swallowed while a task is busy. Returning true marks the click as handled
            // either way.
            setOnMenuItemClickListener { item -> if (!busy) entries[item.itemId].second(); true }
            show()
        }
    }

    private fun legalCenter(server: String, back: () -> Unit) {
        page(getString(R.string.legal_center_title), session?.workspace != null)
        panel.addView(text(getString(R.string.legal_center_intro), 16, false))
        // Going back from a page reopens this center with the same server and the same exit
        // action.
        legalPages.forEach { item -> panel.addView(button(item.title) { showLegalPage(item, server) { legalCenter(server, back) } }) }
        panel.addView(button(getString(R.string.legal_back), back))
    }

    private fun showLegalPage(item: LegalPage, server: String, back: () -> Unit) {
        page(item.title, session?.workspace != null)
        panel.addView(text(item.intro, 16, false))
        item.sections.forEach { section -> panel.addView(text(section.heading, 19, true).apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setAccessibilityHeading(true) }); panel.addView(text(section.body, 16, false)) }
        // A deletion request needs a signed-in session. Signed-out users only get the web form.
        if (item.id == LEGAL_ACCOUNT_DELETION && session != null)
            panel.addView(primaryButton(getString(R.string.request_account_deletion), ::confirmAccountDeletion))
        when (item.id) {
            LEGAL_PRIVACY -> panel.addView(button(getString(R.string.legal_open_web_privacy)) { openLegalWebPage(server, "/privacy.html") })
            LEGAL_ACCOUNT_DELETION, LEGAL_SUPPORT -> panel.addView(button(getString(R.string.legal_open_web_request)) { openLegalWebPage(server, "/account-deletion.php") })
        }
        panel.addView(button(getString(R.string.legal_back), back))
    }

    private fun openLegalWebPage(server: String, path: String) {
        try {
            // The client is built here only to get its origin. If that throws
            // IllegalArgumentException, a status message is shown instead of opening a browser.
            val origin = ApiClient(server).origin
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$origin$path")))
        } catch (e: IllegalArgumentException) {
            status.setText(R.string.legal_server_address_required)
        } catch (e: ActivityNotFoundException) {
            status.setText(R.string.legal_browser_unavailable)
        }
    }

    private fun confirmAccountDeletion() {
        // Does nothing if the session has ended.
        val client = session ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.request_account_deletion)
            .setMessage(R.string.confirm_account_deletion_request)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.legal_send_request) { _, _ ->
                task({
                    // The returned request id is shown to the user as confirmation.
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
        page("Dashboard", true)
        task({ api.get("/api/v1/dashboard/summary") }) { data ->
            summaryCard("Music releases", data.optInt("release_count").toString())
            // The earnings card appears only when the summary includes an earnings object.
            data.optJSONObject("earnings")?.let { summaryCard("Earnings", it.optString("reason")) }
            panel.addView(primaryButton("Open music releases") { openModule("music-release") })
            panel.addView(button("Find a module") { modules() })
        }
    }

}
