/*
 * Runs the sign-in screen. It fills the portal form from CredentialStore, paints the device status
 * from DeviceRepository.current() (MAC, key, QR image, license line and the playlist picker), and
 * logs in either from the typed fields or from a chosen playlist. Both login paths set busy
 * through setLoading, then go to openMainActivity on success or to restoreSession on failure.
 * Between onStart and onStop a Poller runs pollPlaylists, which refreshes the repository and
 * compares each playlist's id and url/user/pass key with seenIds and seenKeys to find one that is
 * new or changed. It then logs in with that playlist, opens LicenseActivity for it, or shows why
 * it is unavailable. While a failed playlist taken from FailoverState is pending, requestPollIfDue
 * adds extra refreshes at most every 30 seconds.
 */
package app.tela.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.vivaplay.tv.R

import coil.Coil
import coil.request.ImageRequest
import coil.size.Precision
import coil.target.ImageViewTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import x.AppGlobals
import x.CredentialStore
import x.DeviceRepository
import x.DeviceStatus
import x.FailedPlaylist
import x.FailoverState
import x.ImageLoadListener
import x.Licensing
import x.LocaleManager
import x.Messages
import x.Playlist
import x.PollResult
import x.Poller
import x.Urls
import x.WindowStyle

/**
 * Login form: portal credentials, the device's MAC/key and QR code, and the
 * account's playlists to pick from.
 */
class LoginActivity : Activity() {
    /**
     * Main-thread scope for logins, polls and deletes. SupervisorJob keeps one failed child from
     * cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var dnsInput: EditText
    private lateinit var userInput: EditText
    private lateinit var passInput: EditText
    private lateinit var loginButton: Button
    private lateinit var errorText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var qrImage: ImageView
    private lateinit var qrMsg: TextView
    private lateinit var macText: TextView
    private lateinit var keyText: TextView
    private lateinit var licLine: TextView
    /**
     * Kept nullable, and every use goes through ?.
     */
    private var portalButton: Button? = null
    private lateinit var pollBox: View
    private lateinit var pollMsg: TextView
    private lateinit var pollRetry: Button
    /** Playlist picker — the account's playlists; pick one to watch. */
    private lateinit var plBox: View
    private lateinit var plMsg: TextView
    private lateinit var plList: LinearLayout
    /** Digest of the last rendered playlist list; the list is rebuilt only when it changes. */
    private var lastPlaylistDigest: String? = null
    /**
     * Copied from FailoverState in onCreate. While it is set, the banner, the "fail" tag, the sort
     * order, the digest and requestPollIfDue all take it into account.
     */
    private var pendingPlaylist: FailedPlaylist? = null
    /**
     * Start time of the last poll launched by requestPollIfDue.
     */
    private var lastPollTime = 0L
    /**
     * True while a requestPollIfDue coroutine runs, so two never overlap. It is reset in finally
     * even if pollPlaylists throws.
     */
    private var pollInFlight = false
    /**
     * Set by setLoading(true) and cleared again only by setLoading(false) in restoreSession.
     * startLogin, fillAndLogin, showPlaylistMenu, requestPollIfDue and pollPlaylists all stop
     * early while it is true.
     */
    private var busy = false
    /**
     * Holds the last value passed to showPollPaused.
     */
    private var paused = false
    private var m3uButton: Button? = null
    private var m3uAdded = false
    /**
     * Until a baseline exists in seenIds and seenKeys, pollPlaylists only records playlists and
     * picks none as fresh. This keeps the first refresh from starting a login on its own.
     */
    private var listLoaded = false
    private var lastQrText: String? = null
    /**
     * Set before the candidate search, so the automatic pick is tried at most once per instance,
     * even when it finds nothing.
     */
    private var autoSelected = false
    private var savedCredentials = Triple("", "", "")
    private var lastCredentials = Pair("", "")
    /**
     * The Poller receives the scope, the paused-box callback and a poll body that runs
     * pollPlaylists on this instance.
     */
    private val poller = Poller(scope, ::showPollPaused) { pollPlaylists(this@LoginActivity) }
    /**
     * An id added here for the first time makes pollPlaylists treat that playlist as new.
     */
    private val seenIds = HashSet<String>()
    /**
     * Last url/user/pass key per id, so a known id whose key changes also counts as new.
     */
    private val seenKeys = HashMap<String, String>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.applyTo(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleManager.applyTo(this)
        setContentView(R.layout.activity_login)
        WindowStyle.setup(this)

        dnsInput = findViewById(R.id.dns)
        userInput = findViewById(R.id.user)
        passInput = findViewById(R.id.pass)
        loginButton = findViewById(R.id.login)
        errorText = findViewById(R.id.error)
        progressBar = findViewById(R.id.progress)
        qrImage = findViewById(R.id.qr)
        qrMsg = findViewById(R.id.qr_msg)
        macText = findViewById(R.id.mac)
        keyText = findViewById(R.id.key)
        licLine = findViewById(R.id.lic_line)
        portalButton = findViewById(R.id.portal)
        pollBox = findViewById(R.id.poll_box)
        pollMsg = findViewById(R.id.poll_msg)
        pollRetry = findViewById(R.id.poll_retry)
        // Retry goes through requestPollIfDue, so a tap does nothing unless a failed playlist is
        // pending and 30 s have passed since the last poll.
        pollRetry.setOnClickListener { requestPollIfDue() }
        plBox = findViewById(R.id.pl_box)
        plMsg = findViewById(R.id.pl_msg)
        plList = findViewById(R.id.pl_list)

        // Show the "playlist not responding" banner for a playlist that failed in the player.
        pendingPlaylist = FailoverState.failedPlaylist
        // Starting the clock here makes the first extra poll wait 30 s after the screen opens.
        lastPollTime = System.currentTimeMillis()
        pendingPlaylist?.let { p ->
            val name = p.name.ifBlank { hostOf(p.url) }
            plMsg.text = getString(R.string.login_pl_noresp, name)
            plMsg.visibility = View.VISIBLE
            plBox.visibility = View.VISIBLE
        }

        // Prefill the last used credentials.
        val (dns, user, pass) = CredentialStore.saved()
        dnsInput.setText(dns)
        userInput.setText(user)
        passInput.setText(pass)

        // Message passed on by the screen that opened this one.
        intent.getStringExtra("message")?.ifBlank { null }?.let { showError(it) }

        setupFormWiring()

        // Playlists already known on arrival are not treated as new.
        DeviceRepository.current()?.let { markSeen(it) }
        updateStatus()

        // After a failover, focus the first usable playlist row; otherwise the
        // first empty form field, or the login button when all are filled.
        var f: View? = if (pendingPlaylist != null) findOkRow() else null
        if (f == null) {
            f = when {
                dnsInput.text.isNullOrBlank() -> dnsInput
                userInput.text.isNullOrBlank() -> userInput
                passInput.text.isNullOrBlank() -> passInput
                else -> loginButton
            }
        }
        f.requestFocus()

        // A playlist id left for the license screen is consumed once.
        AppGlobals.pendingLicensePlaylist?.let {
            // Cleared before opening, so a later onCreate does not open the license screen again.
            AppGlobals.pendingLicensePlaylist = null
            openLicense(it)
        }
    }

    private fun startLogin() {
        // Ignores taps while a login is already running.
        if (busy) return
        errorText.visibility = View.GONE
        setLoading(true)
        scope.launch {
            // The dns and user fields are trimmed. The password is sent exactly as typed.
            val ok = DeviceRepository.login(
                dnsInput.text.toString().trim(),
                userInput.text.toString().trim(),
                passInput.text.toString(),
            )
            // On success the whole task is replaced by MainActivity. On failure restoreSession
            // repaints from the repository, shows the error and clears busy, which returns focus
            // to the login button.
            if (ok) openMainActivity(this@LoginActivity) else restoreSession(this@LoginActivity)
        }
    }

    /**
     * Wires the inflated form: field listeners, the login button, density-based
     * sizing, the extra m3u button next to login, the portal button and the
     * show-password toggle.
     */
    private fun setupFormWiring() {
        // Editing a field clears the previous error.
        AppGlobals.onTextChanged(dnsInput) { errorText.visibility = View.GONE }
        AppGlobals.onTextChanged(userInput) { errorText.visibility = View.GONE }
        AppGlobals.onTextChanged(passInput) { errorText.visibility = View.GONE }

        loginButton.setOnClickListener { startLogin() }

        // Density-based sizing so the form stays consistent across screens with
        // different resolutions/DPI.
        val d = resources.displayMetrics.density
        // If form_scroll is missing, none of the sizing below runs.
        val form: View? = findViewById(R.id.form_scroll)
        if (form != null) {
            (form.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // At density 2.0, for example, both margins become 24 px.
                val m = (12 * d).toInt(); it.topMargin = m; it.bottomMargin = m
                form.layoutParams = it
            }
            (form as? ViewGroup)?.getChildAt(0)?.setPadding(
                (22 * d).toInt(), (18 * d).toInt(), (22 * d).toInt(), (18 * d).toInt(),
            )
            for (v in listOf<TextView>(dnsInput, userInput, passInput, loginButton)) {
                val lp = v.layoutParams ?: continue
                // Fields and the login button are 50 dp tall, which is 150 px at density 3.0. Only
                // the text fields get the 8 dp bottom margin.
                lp.height = (50 * d).toInt()
                if (v !== loginButton) (lp as? ViewGroup.MarginLayoutParams)?.bottomMargin = (8 * d).toInt()
                v.layoutParams = lp
            }
        }
        // Put a "use a playlist link" button beside the login button, in a
        // horizontal row that takes the login button's place.
        (loginButton.parent as? ViewGroup)?.let { parent ->
            val m3u = Button(this).apply {
                id = View.generateViewId()
                text = context.getString(R.string.login_use_m3u)
                isAllCaps = false
                textSize = 16f
                setTextColor(ResourcesCompat.getColorStateList(context.resources, R.color.button_text, context.theme))
                background = ContextCompat.getDrawable(context, R.drawable.button_bg)
                stateListAnimator = null
                isFocusable = true
                setOnClickListener { startActivity(Intent(this@LoginActivity, LinkLoginActivity::class.java)) }
            }
            val lp = loginButton.layoutParams as? ViewGroup.MarginLayoutParams
            val idx = parent.indexOfChild(loginButton)
            // Height is read before the button moves, so both buttons in the row share it. After
            // the sizing above it is 50 dp.
            val h = loginButton.layoutParams.height
            // A view can have only one parent, so the login button leaves the form before it joins
            // the row.
            parent.removeView(loginButton)
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Equal weights split the row width between the two buttons, after the 12 dp gap.
            row.addView(loginButton, LinearLayout.LayoutParams(0, h, 1f))
            row.addView(m3u, LinearLayout.LayoutParams(0, h, 1f).apply { leftMargin = (12 * d).toInt() })
            m3u.maxLines = 1; m3u.ellipsize = TextUtils.TruncateAt.END
            // Top and side margins move to the row; the bottom margin is dropped.
            parent.addView(row, idx, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = lp?.topMargin ?: 0; leftMargin = lp?.leftMargin ?: 0; rightMargin = lp?.rightMargin ?: 0
            })
            // D-pad left and right move between the two buttons. Up and down copy the login
            // button's targets so the new button fits the existing focus order.
            loginButton.nextFocusRightId = m3u.id
            m3u.nextFocusLeftId = loginButton.id
            m3u.nextFocusUpId = loginButton.nextFocusUpId
            // Down is copied only when the login button has an explicit target; otherwise the
            // default focus search applies.
            if (loginButton.nextFocusDownId != View.NO_ID) m3u.nextFocusDownId = loginButton.nextFocusDownId
            m3uAdded = true; m3uButton = m3u
        }
        portalButton?.setOnClickListener { startActivity(Intent(this@LoginActivity, LinkLoginActivity::class.java)) }

        // Show/hide the password.
        val showPass: ImageView = findViewById(R.id.show_pass)
        showPass.setOnClickListener {
            // A null transformation means the password is currently visible. Each tap flips it,
            // and isSelected ends up true while the text is visible.
            val shown = passInput.transformationMethod == null
            passInput.transformationMethod =
                if (shown) PasswordTransformationMethod.getInstance() else null
            // Puts the cursor at the end of the text after the switch.
            passInput.setSelection(passInput.text?.length ?: 0)
            showPass.isSelected = !shown
        }
    }

    override fun onDestroy() {
        // Unlike onStop, this also sets stopped. Cancelling the scope then ends any running login,
        // poll or delete coroutine.
        poller.stopped = true
        poller.stop()
        scope.cancel()
        super.onDestroy()
    }

    // Poll only while the screen is visible.
    override fun onStart() {
        super.onStart()
        poller.start(DeviceRepository.current() == null)
    }

    override fun onStop() {
        poller.stop()
        super.onStop()
    }

    private fun setLoading(value: Boolean) {
        busy = value
        loginButton.isEnabled = !value
        loginButton.text = getString(if (value) R.string.mob_connecting else R.string.login_button)
        progressBar.visibility = if (value) View.VISIBLE else View.GONE
        // Returning focus to the login button after a failed login keeps D-pad navigation on the
        // form.
        if (!value) loginButton.requestFocus()
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /** Line below the key with the license state; hidden when empty. */
    private fun showLicLine(status: String) {
        licLine.text = status
        licLine.visibility = if (status.isBlank()) View.GONE else View.VISIBLE
    }

    private fun showPollPaused(paused: Boolean) {
        this.paused = paused
        pollBox.visibility = if (paused) View.VISIBLE else View.GONE
    }

    /** Paints the device status: MAC, key, QR code, license line and playlists. */
    private fun updateStatus() {
        val s = DeviceRepository.current()
        // With no status, dashes replace the MAC and key, the portal button is disabled, and the
        // playlist rows stay as they were.
        if (s == null) {
            macText.text = "—"
            keyText.text = "—"
            qrMsg.text = getString(R.string.mob_no_connection_tela)
            qrMsg.visibility = View.VISIBLE
            val err = DeviceRepository.lastError.value
            // An error value of 409 selects the MAC-in-use message. Any other value, null
            // included, gives the generic registration failure.
            val reason = if (err == 409) getString(R.string.mob_login_mac_in_use, Messages.text(R.string.data_msg_409))
                else getString(R.string.mob_login_register_fail)
            showLicLine(reason)
            portalButton?.isEnabled = false
            return
        }
        macText.text = s.mac
        keyText.text = s.key
        // Only reload the QR image when its text changes.
        s.qrUrl.takeIf { it.isNotBlank() && it != lastQrText }?.let { text ->
            lastQrText = text
            qrMsg.text = getString(R.string.mob_loading)
            qrMsg.visibility = View.VISIBLE
            Coil.imageLoader(qrImage.context).enqueue(ImageRequest.Builder(qrImage.context)
                .data(text)
                .target(ImageViewTarget(qrImage))
                .precision(Precision.EXACT)
                .listener(ImageLoadListener(25, this@LoginActivity))
                .build())
        }
        // Blocked takes priority over expiry. An active license or a null license gives an empty
        // string, which hides the line.
        showLicLine(
            if (s.blocked) getString(R.string.mob_device_blocked)
            else if (s.license?.status == "expired") DeviceRepository.licenseStatusText(s) else ""
        )
        portalButton?.isEnabled = s.portalUrl.isNotBlank()
        renderPlaylists(s)
    }

    /** Hardware keys, Enter included, fall through to the default handling. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD
        ) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> Unit
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            ev.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Builds the playlist picker. With several playlists, the first one and an
     * "all playlists" button share one row; otherwise each gets its own row.
     * Rebuilt only when the digest of the shown data changes.
     */
    private fun renderPlaylists(s: DeviceStatus) {
        val listed = s.playlists
        // Only url, user, pass, the enabled flag, the default id and whether a failed playlist is
        // pending enter the digest, e.g. "h1\nu1\np1\ntrue|h2\nu2\np2\nfalse#42#true". A change to a
        // name alone keeps the old rows.
        val digest = listed.joinToString("|") { playlistKey(it) + "\n" + it.enabled } +
                "#${s.defaultPlaylistId}#${pendingPlaylist != null}"
        // An unchanged digest means nothing shown has changed, so rows and focus are left alone.
        if (digest == lastPlaylistDigest) return
        lastPlaylistDigest = digest
        // Read before the rows are removed, because removing them takes the focus away.
        val hadFocus = plList.findFocus() != null
        plList.removeAllViews()
        val d = resources.displayMetrics.density
        // Failed playlists last, the default one first, disabled ones after enabled.
        val sorted = listed.sortedWith(
            compareBy<Playlist>({ isCurrentPlaylist(it) }, { it.id != s.defaultPlaylistId }, { !it.enabled })
        )
        var row1: LinearLayout? = null
        // With two or more playlists, only the first sorted playlist gets a cell, sharing one row
        // with the "all" button. The rest are reachable only through that button's dialog.
        if (sorted.size > 1) {
            row1 = LinearLayout(this@LoginActivity).apply { orientation = LinearLayout.HORIZONTAL }
            plList.addView(row1, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = (6 * d).toInt()
            })
        }
        for (k in if (sorted.size > 1) sorted.take(1) else sorted) {
            val tags = buildList {
                if (k.id == s.defaultPlaylistId) add(getString(R.string.login_pl_tag_default))
                if (isCurrentPlaylist(k)) add(getString(R.string.login_pl_tag_fail))
                if (!k.enabled) add(getString(R.string.login_pl_tag_off))
            }
            val label = k.name.ifBlank { hostOf(k.url) }
            // Link-kind playlists show the m3u label and the host. All others show the host and
            // the user.
            val sub = if (k.kind == "link")
                "${getString(R.string.link_kind_m3u)} · ${hostOf(k.url)}"
            else "${hostOf(k.url)} · ${k.user}"
            val b = SpannableStringBuilder()
            b.append(label, StyleSpan(Typeface.BOLD), 0)
            if (tags.isNotEmpty())
                b.append("  ·  " + tags.joinToString(" · "), ForegroundColorSpan(ContextCompat.getColor(this, R.color.pl_tag)), 0)
            b.append("\n")
            b.append(sub, RelativeSizeSpan(0.85f), 0)
            val cell = TextView(this@LoginActivity).apply {
                text = b
                setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.text))
                // Two lines fit the bold label line and the smaller sub line.
                textSize = 15f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                background = ContextCompat.getDrawable(this@LoginActivity, R.drawable.pl_row_bg)
                isFocusable = true; isClickable = true
                setPadding((14 * d).toInt(), (9 * d).toInt(), (14 * d).toInt(), (9 * d).toInt())
                // findOkRow() matches by this tag: "fail" = the playlist reported as failing.
                tag = if (isCurrentPlaylist(k)) "fail" else "ok"
                setOnClickListener {
                    // Enabled playlists log in directly. Disabled ones open the license screen if
                    // Licensing allows it, otherwise the use/delete menu.
                    when {
                        k.enabled -> fillAndLogin(k)
                        Licensing.canLicense(s, k) -> openLicense(k.id)
                        else -> showPlaylistMenu(k)
                    }
                }
                // Returning true consumes the long press, so no click follows it.
                setOnLongClickListener { showPlaylistMenu(k); true }
            }
            if (row1 != null) {
                // Weights of 1.6 and 1.0 give this cell about 1.6/2.6 ≈ 62% of the row width,
                // before the 8 dp margin.
                row1.addView(cell, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.6f))
                continue
            }
            plList.addView(cell, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = (6 * d).toInt()
            })
        }
        if (sorted.size > 1) {
            val all = TextView(this@LoginActivity).apply {
                // The count is sorted.size; with five playlists, for example, the button shows 5.
                text = getString(R.string.login_pl_all, sorted.size)
                setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.pl_tag))
                textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                background = ContextCompat.getDrawable(this@LoginActivity, R.drawable.pl_row_bg)
                isFocusable = true; isClickable = true
                setPadding((14 * d).toInt(), (9 * d).toInt(), (14 * d).toInt(), (9 * d).toInt())
                setOnClickListener {
                    // The dialog reads the repository again at click time. It lists the current
                    // playlists in repository order, not in sorted order, and every pick opens
                    // showPlaylistMenu.
                    val playlists = DeviceRepository.current()?.playlists.orEmpty()
                    AlertDialog.Builder(this@LoginActivity)
                        .setItems(playlists.map { it.name.ifBlank { hostOf(it.url) } }.toTypedArray()) { _, which ->
                            showPlaylistMenu(playlists[which])
                        }
                        .setNegativeButton(R.string.mob_cancel, null)
                        .show()
                }
            }
            if (row1 != null) {
                row1.addView(all, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f).apply { leftMargin = (8 * d).toInt() })
            } else {
                plList.addView(all, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (6 * d).toInt() })
            }
        }
        // The box stays visible with an empty list when a failed playlist is pending, so the
        // banner still shows.
        plBox.visibility = if (listed.isEmpty() && pendingPlaylist == null) {
            View.GONE } else { View.VISIBLE }
        if (hadFocus) {
            // Keep focus in the rebuilt list: the first usable row, else the login button.
            try { (findOkRow() ?: loginButton).requestFocus() }
            catch (_: Throwable) {}
        }
    }

    /** While a failed playlist is pending, checks again at most every 30 s. */
    private fun requestPollIfDue() {
        // Without a pending failed playlist there are no extra polls at all.
        pendingPlaylist ?: return
        val now = System.currentTimeMillis()
        // With lastPollTime at 10 000 ms, a call at 35 000 ms returns (only 25 s have passed),
        // while a call at 41 000 ms polls.
        if (busy || pollInFlight || now - lastPollTime < 30_000L) return
        // The time is stamped before the launch, so calls made while this poll runs also wait the
        // full 30 s.
        lastPollTime = now
        pollInFlight = true
        scope.launch {
            try {
                pollPlaylists(this@LoginActivity)
            } finally {
                pollInFlight = false
            }
        }
    }

    private fun hostOf(url: String) = url.substringAfter("://").substringBefore('/')

    private fun markSeen(s: DeviceStatus) {
        for (p in s.playlists) {
            seenIds.add(p.id)
            // Overwrites any older key, so the baseline matches this status.
            seenKeys[p.id] = playlistKey(p)
        }
        listLoaded = true
    }

    companion object {
        const val STATE_IDLE = 0

        /**
         * Resets the baseline from the current status so later polls do not treat it as new,
         * repaints, shows login_fail and clears busy.
         */
        private fun restoreSession(activity: LoginActivity) {
            DeviceRepository.current()?.let { s ->
                activity.markSeen(s)
            }
            activity.updateStatus()
            activity.showError(activity.getString(R.string.login_fail))
            activity.setLoading(false)
        }

        private fun openMainActivity(activity: LoginActivity) {
            // A successful login ends the failover, so the failed playlist is cleared before
            // leaving.
            FailoverState.failedPlaylist = null
            activity.poller.stopped = true
            activity.poller.stop()
            // NEW_TASK together with CLEAR_TASK clears the whole task before MainActivity starts,
            // so Back cannot return to this screen.
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("fresh_login", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
        }

        private suspend fun pollPlaylists(n: LoginActivity): PollResult {
            // Skip while a login is in progress.
            if (n.busy) return PollResult.OK
            val status = DeviceRepository.refresh()
            // Checked again after refresh because a login may have started while it was suspended,
            // and a finishing screen must not start new work.
            if (n.busy || n.isFinishing) return PollResult.OK
            if (status == null) {
                // A failed refresh still repaints from DeviceRepository.current() and asks for a
                // follow-up poll, which runs only if a failed playlist is pending.
                n.updateStatus(); n.requestPollIfDue(); return PollResult.ERROR
            }
            var fresh: Playlist? = null
            // Suppose A and B were seen, and status now holds A with a new password plus a new C.
            // A is known and its key differs, so it has changed; C is added. fresh becomes the
            // first of these in status order (A), but only once listLoaded is set.
            for (p in status.playlists) {
                val added = n.seenIds.add(p.id)
                val key = playlistKey(p)
                val oldKey = if (added) null else n.seenKeys[p.id]
                // A known id with no stored key never counts as changed.
                val changed = !added && oldKey != null && oldKey != key
                n.seenKeys[p.id] = key
                if ((added || changed) && n.listLoaded && fresh == null) fresh = p
            }
            n.listLoaded = true
            n.updateStatus()
            // Without saved credentials, pick a playlist automatically once.
            if (!n.autoSelected && !n.busy &&
                CredentialStore.saved().first.isBlank()
            ) {
                n.autoSelected = true
                // Prefers the enabled default playlist, then the first enabled one in status
                // order.
                val cand = status.playlists.firstOrNull { it.id == status.defaultPlaylistId && it.enabled }
                    ?: status.playlists.firstOrNull { it.enabled }
                if (cand != null) {
                    Toast.makeText(n, n.getString(R.string.mob_login_received, cand.name), Toast.LENGTH_LONG).show()
                    n.fillAndLogin(cand)
                    // Returning here skips the fresh-playlist handling, so a poll starts at most
                    // one login.
                    return PollResult.OK
                }
                // No enabled playlist: open the license screen for one that can be licensed.
                val pick = status.playlists.firstOrNull { it.id == status.defaultPlaylistId && Licensing.canLicense(status, it) }
                    ?: status.playlists.firstOrNull { Licensing.canLicense(status, it) }
                if (pick != null) {
                    n.openLicense(pick.id)
                    return PollResult.OK
                }
            }
            if (fresh == null) {
                n.requestPollIfDue()
                return PollResult.OK
            }
            // An enabled fresh playlist logs in. A licensable one opens the license screen.
            // Otherwise the error line names the playlist with its reason, or a generic text when
            // the reason is blank.
            if (fresh.enabled) {
                Toast.makeText(n, n.getString(R.string.mob_login_received, fresh.name), Toast.LENGTH_LONG).show()
                n.fillAndLogin(fresh)
            } else if (Licensing.canLicense(status, fresh)) {
                n.openLicense(fresh.id)
            } else {
                val reason = fresh.reason.ifBlank { n.getString(R.string.mob_login_not_available) }
                n.showError(n.getString(R.string.mob_login_received_reason, fresh.name, reason))
            }
            return PollResult.OK
        }

        /**
         * Trims each field and joins them with newlines; url " h ", user "u", pass "p" gives
         * "h\nu\np". Name and enabled are left out, so renaming or toggling a playlist does not
         * make it fresh.
         */
        private fun playlistKey(p: Playlist): String =
            listOf(p.url, p.user, p.pass).joinToString("\n") { it.trim() }
    }

    /**
     * The playlist's values are copied into the form so they stay visible after a failed login.
     * Unlike startLogin, nothing is trimmed here.
     */
    private fun fillAndLogin(p: Playlist) {
        if (busy) return
        errorText.visibility = View.GONE
        dnsInput.setText(p.url); userInput.setText(p.user); passInput.setText(p.pass)
        setLoading(true)
        scope.launch {
            val ok = DeviceRepository.login(p.url, p.user, p.pass)
            if (ok) openMainActivity(this@LoginActivity) else restoreSession(this@LoginActivity)
        }
    }

    fun openLicense(playlistId: String) {
        // Keeps a late poll or click from starting LicenseActivity over a closing screen.
        if (isFinishing) return
        errorText.visibility = View.GONE
        startActivity(Intent(this, LicenseActivity::class.java)
            .putExtra("playlist", playlistId))
    }

    /**
     * Searches the list and one level of nested rows for the first view tagged "ok". The "all"
     * button has no tag, so it is never returned, and a list with only failing rows gives null.
     */
    private fun findOkRow(): View? {
        for (i in 0 until plList.childCount) {
            val child = plList.getChildAt(i)
            if (child.tag == "ok") return child
            if (child is ViewGroup) {
                for (j in 0 until child.childCount) {
                    val cell = child.getChildAt(j)
                    if (cell.tag == "ok") return cell
                }
            }
        }
        return null
    }

    /** Whether [k] is the playlist reported as failing (same host and user). */
    private fun isCurrentPlaylist(k: Playlist) =
        pendingPlaylist?.let {
            // Compares normalized URLs and the trimmed user with the pending playlist's stored
            // user. The result is false when nothing is pending.
            Urls.normalize(k.url) == Urls.normalize(it.url) &&
                k.user.trim() == it.user
        } ?: false

    private fun showPlaylistMenu(k: Playlist) {
        if (busy) return
        val title = k.name.ifBlank { hostOf(k.url) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(arrayOf(
                getString(R.string.login_pl_use),
                getString(R.string.login_pl_delete))
            ) { _, which ->
                when (which) {
                    // Index 0 is "use", which logs in. Any other index asks for confirmation
                    // before deleting.
                    0 -> fillAndLogin(k)
                    else ->
                        AlertDialog.Builder(this)
                            .setTitle(title)
                            .setPositiveButton(R.string.login_pl_delete) { _, _ ->
                                scope.launch {
                                    DeviceRepository.deletePlaylist(k.id)
                                    // Runs after deletePlaylist returns, so the digest changes and
                                    // the rows are rebuilt without the deleted playlist.
                                    updateStatus()
                                }
                            }
                            .setNegativeButton(R.string.mob_cancel, null)
                            .show()
                }
            }
            .setNegativeButton(R.string.mob_cancel, null).show()
    }
}
