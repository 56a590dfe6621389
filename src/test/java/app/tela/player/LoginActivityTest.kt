package app.tela.player

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.vivaplay.tv.R
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandIn
import x.AppGlobals
import x.CredentialStore
import x.DeviceRepository
import x.FailedPlaylist
import x.FailoverState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LoginActivityTest {
    private lateinit var server: StandIn

    @Before
    fun setUp() {
        FailoverState.failedPlaylist = null
        // Because the HTTP call throws, the catch branch also resets lastError to null, not only
        // the status.
        runBlocking { DeviceRepository.refresh() } // no server yet: forgets the status of the test before
        // StandIn binds port 8088 by default, so every test needs a new server, and tearDown must
        // release the port before the next test binds it.
        server = StandIn()
        server.account("ann", "pw")
    }

    @After
    fun tearDown() = server.stop()

    private fun register() = runBlocking { DeviceRepository.refresh()!!.mac }
    private fun refresh() = runBlocking { DeviceRepository.refresh() }
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.fill(dns: String, user: String, pass: String) {
        findViewById<EditText>(R.id.dns).setText(dns)
        findViewById<EditText>(R.id.user).setText(user)
        findViewById<EditText>(R.id.pass).setText(pass)
    }
    private fun Activity.rows() = findViewById<ViewGroup>(R.id.pl_list)
    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next started
     * activity, or null when none is left.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Moves the main looper clock 10 s forward, the length of Poller's INTERVAL, so a poll delayed
     * on the main thread falls due. The fetch it starts still needs waitFor to finish.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun knownAccountOpensMainAndIsPrefilledNextTime() {
        val a = open().get()
        a.fill(server.base, "ann", "pw")
        a.findViewById<View>(R.id.login).performClick()
        waitFor { a.isFinishing }
        val main = started(a)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("fresh_login", false))
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // A new instance of the screen must refill the fields from the credentials the successful
        // login saved.
        val b = open().get()
        assertEquals(listOf(server.base, "ann", "pw"), listOf(R.id.dns, R.id.user, R.id.pass).map { b.text(it) })
    }

    @Test
    fun failedLoginLeavesTheFormAsTyped() {
        val a = open().get()
        val login = a.findViewById<TextView>(R.id.login)
        // Tries a wrong password, then a blank user. Both must fail and leave every field exactly
        // as typed.
        for ((user, pass) in listOf("ann" to "wrong", "" to "pw")) {
            a.fill(server.base, user, pass)
            login.performClick()
            // The login button is enabled again once an attempt has ended, so waiting for that
            // state waits out the network call.
            waitFor { login.isEnabled }
            assertEquals(listOf(server.base, user, pass, "Log in", "Login failed: check the server, user and password"),
                listOf(R.id.dns, R.id.user, R.id.pass, R.id.login, R.id.error).map { a.text(it) })
            assertTrue(!a.isFinishing && a.findViewById<View>(R.id.error).visibility == View.VISIBLE)
        }
    }

    @Test
    fun devicePanelShowsTheRegisteredDevice() {
        val a = open().get()
        // "—" is the MAC placeholder shown before any device status has arrived.
        waitFor { a.text(R.id.mac) != "—" }
        val s = DeviceRepository.current()!!
        assertEquals(listOf(s.mac, s.key, "Licence expired on ${LocalDate.now()}"),
            listOf(R.id.mac, R.id.key, R.id.lic_line).map { a.text(it) })
        assertTrue(a.findViewById<View>(R.id.portal).isEnabled)
        waitFor { a.findViewById<View>(R.id.qr_msg).visibility == View.GONE }
        assertTrue(a.findViewById<ImageView>(R.id.qr).drawable != null)
    }

    @Test
    fun macRegisteredWithAnotherKeyShowsMacInUse() {
        register()
        // commit() writes synchronously, so the refresh on the next line already sends the wrong
        // key.
        x.prefs().edit().putString("key", "other").commit()
        assertNull(refresh())
        assertEquals(409, DeviceRepository.lastError.value)
        val a = open().get()
        assertEquals("MAC in use: this MAC is registered with another key", a.text(R.id.lic_line))
    }

    @Test
    fun noServerShowsNoConnection() {
        server.stop()
        val a = open().get()
        // waitFor { true } idles the main looper once, so whatever the failed start-up posted has
        // been handled.
        waitFor { true }
        assertEquals(listOf("—", "No connection to the server", "This device could not be registered"),
            listOf(R.id.mac, R.id.qr_msg, R.id.lic_line).map { a.text(it) })
        assertTrue(!a.findViewById<View>(R.id.portal).isEnabled)
    }

    @Test
    fun qrThatCannotBeFetchedSaysNoConnection() {
        // The status from register still holds a QR URL, but with the server stopped the image
        // load fails and qr_msg shows the no-connection text.
        register()
        server.stop()
        val a = open().get()
        waitFor { a.text(R.id.qr_msg) == "No connection to the server" }
    }

    @Test
    fun deletePlaylistFromItsMenu() {
        server.addPlaylist(register(), "1", "News", "ann", "pw")
        refresh()
        val a = open().get()
        a.rows().getChildAt(0).performLongClick()
        // Item 1 of the long-click menu is Delete, as the item list in
        // blockedDeviceShowsTheReasonAndTheMenu shows; the positive button then confirms it.
        shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.rows().childCount == 0 }
        assertTrue(DeviceRepository.current()!!.playlists.isEmpty())
        assertEquals(View.GONE, a.findViewById<View>(R.id.pl_box).visibility)
    }

    @Test
    fun pickerShowsTheDefaultFirstAndAllInADialog() {
        val mac = register()
        server.addPlaylist(mac, "1", "Movies", "ann", "pw")
        server.addPlaylist(mac, "2", "News", "ann", "pw", default = true)
        refresh()
        val a = open().get()
        val row = a.rows().getChildAt(0) as ViewGroup
        assertEquals(1, a.rows().childCount)
        assertTrue((row.getChildAt(0) as TextView).text.startsWith("News  ·  default · off"))
        assertEquals("All (2)", (row.getChildAt(1) as TextView).text)
        row.getChildAt(0).performClick()
        // Clicking a disabled playlist starts an activity carrying its id in the "playlist" extra,
        // and does not log in.
        assertEquals("2", started(a).getStringExtra("playlist"))
        row.getChildAt(1).performClick()
        assertEquals(listOf("Movies", "News"), shadowOf(dialog()).items.map { it.toString() })
        // The first click picks Movies in the All dialog. The second picks item 0 of the menu
        // dialog that follows, which is Use.
        shadowOf(dialog()).clickOnItem(0)
        shadowOf(dialog()).clickOnItem(0)
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
    }

    @Test
    fun enabledRowLogsIn() {
        // Saved credentials are present here, unlike in
        // firstPollPicksTheDefaultWithoutSavedCredentials, where the first poll logs in by itself.
        CredentialStore.save("saved", "", "")
        val mac = register()
        server.addPlaylist(mac, "1", "News", "ann", "pw", link = true)
        refresh()
        val a = open().get()
        server.pay(mac) // enabled while the screen is open
        // Each waitFor round advances one poll interval until a poll brings the paid status. The
        // row then has no "off" and is a plain TextView rather than a group.
        waitFor { poll(); "off" !in (a.rows().getChildAt(0) as TextView).text }
        assertTrue(a.rows().getChildAt(0) is TextView)
        a.rows().getChildAt(0).performClick()
        waitFor { a.isFinishing }
        // A link playlist carries its m3u URL with a blank user, so logging in with it puts that
        // URL in the dns field.
        assertEquals(server.base + "get.php?username=ann&password=pw&type=m3u", a.text(R.id.dns))
    }

    @Test
    fun blockedDeviceShowsTheReasonAndTheMenu() {
        CredentialStore.save("saved", "", "")
        val mac = register()
        server.block(mac)
        val a = open().get()
        server.addPlaylist(mac, "1", "News", "ann", "pw")
        poll()
        waitFor { a.text(R.id.error) == "Playlist News can't be used: device blocked" }
        a.rows().getChildAt(0).performClick()
        assertEquals(listOf("Use", "Delete"), shadowOf(dialog()).items.map { it.toString() })
    }

    @Test
    fun firstPollPicksTheDefaultWithoutSavedCredentials() {
        val mac = register()
        server.pay(mac)
        server.addPlaylist(mac, "1", "Movies", "ann", "pw")
        server.addPlaylist(mac, "2", "News", "ann", "pw", default = true)
        val a = open().get()
        poll()
        waitFor { a.isFinishing }
        assertEquals("Playlist received: News", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playlistPushedFromThePortalIsActedOnOnce() {
        CredentialStore.save("saved", "", "")
        val mac = register()
        server.addPlaylist(mac, "1", "News", "ann", "pw")
        val key = x.prefs().getString("key", "")
        x.prefs().edit().putString("key", "other").commit()
        // Arranges the first load to find nothing new, so the key is restored on the next line
        // before the screen opens.
        refresh() // 409: the screen opens without a status, so the first load finds nothing new
        x.prefs().edit().putString("key", key).commit()
        val a = open().get()
        waitFor { DeviceRepository.current() != null }
        poll()
        server.addPlaylist(mac, "2", "Sports", "ann", "pw")
        // A playlist added while the screen polls is new, and being disabled it makes the screen
        // start an activity carrying its id.
        waitFor { poll(); shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("2", started(a).getStringExtra("playlist"))
        server.addPlaylist(mac, "1", "News", "bob", "pw") // changed on the portal: new again
        waitFor { poll(); shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("1", started(a).getStringExtra("playlist"))
        // After pay(), the next new playlist is enabled, so the screen logs in with it and
        // finishes instead of starting an activity for the playlist.
        server.pay(mac)
        server.addPlaylist(mac, "3", "Extra", "ann", "pw")
        waitFor { poll(); a.isFinishing }
        assertEquals("Playlist received: Extra", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pollingPausesAfterThreeErrorsAndStopsWithTheScreen() {
        val mac = register()
        val c = open()
        c.pause().stop()
        server.addPlaylist(mac, "1", "News", "ann", "pw")
        repeat(3) { poll() }
        // Gives any IO fetch that might have started time to finish before the status is checked.
        Thread.sleep(300)
        assertTrue(DeviceRepository.current()!!.playlists.isEmpty())
        server.stop()
        c.start()
        waitFor { poll(); c.get().findViewById<View>(R.id.poll_box).visibility == View.VISIBLE }
    }

    @Test
    fun failoverNamesTheFailedPlaylistAndRetriesAtMostEvery30s() {
        val mac = register()
        server.addPlaylist(mac, "1", "News", "ann", "pw", default = true)
        server.addPlaylist(mac, "2", "Movies", "bob", "pw")
        refresh()
        // Upper-casing the URL checks that the failed server is matched after Urls.normalize,
        // which lower-cases scheme and host.
        FailoverState.failedPlaylist = FailedPlaylist(server.base.uppercase(), "", "ann")
        val c = open()
        val a = c.get()
        assertEquals("Playlist 127.0.0.1:8088 is not responding", a.text(R.id.pl_msg))
        // News is the failed playlist (same server, user ann), so Movies, on the same server with
        // user bob, is offered first and tagged "ok".
        val first = (a.rows().getChildAt(0) as ViewGroup).getChildAt(0)
        assertTrue((first as TextView).text.startsWith("Movies"))
        assertEquals("ok", first.tag)
        c.pause().stop()
        server.addPlaylist(mac, "3", "Sports", "ann", "pw")
        val retry = a.findViewById<View>(R.id.poll_retry)
        // This retry falls within 30 s of the screen's own fetch, so the status must still list
        // only two playlists.
        retry.performClick()
        Thread.sleep(200)
        waitFor { true }
        assertEquals(2, DeviceRepository.current()!!.playlists.size)
        Thread.sleep(30_000) // the gate reads the wall clock, which Robolectric leaves running
        retry.performClick()
        waitFor { DeviceRepository.current()!!.playlists.size == 3 }
    }

    @Test
    fun playlistLeftForTheLicenseScreenOpensItOnce() {
        AppGlobals.pendingLicensePlaylist = "7"
        val c = open()
        // The pending id is handed over once: the started intent carries it, the field is cleared,
        // and a recreated screen starts nothing.
        assertEquals("7", started(c.get()).getStringExtra("playlist"))
        assertNull(AppGlobals.pendingLicensePlaylist)
        c.recreate()
        assertNull(started(c.get()))
    }

    @Test
    fun linkButtonsOpenTheLinkLogin() {
        val a = open().get()
        val row = a.findViewById<View>(R.id.login).parent as ViewGroup
        // Both the second button in the login row and the portal button must open
        // LinkLoginActivity.
        for (b in listOf(row.getChildAt(1), a.findViewById(R.id.portal))) {
            b.performClick()
            assertEquals(LinkLoginActivity::class.java.name, started(a).component!!.className)
        }
    }

    @Test
    fun linkLoginOpensMainOrShowsTheError() {
        val c = Robolectric.buildActivity(LinkLoginActivity::class.java).setup()
        val form = c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The form's children are the link field, the login button and the error line, in the
        // order LinkLoginActivity adds them.
        val (link, login, error) = List(3) { form.getChildAt(it) as TextView }
        for (bad in listOf("", server.base + "get.php?username=ann&password=x")) {
            link.text = bad
            login.performClick()
            waitFor { error.visibility == View.VISIBLE }
            assertEquals("This link did not give a playlist", error.text.toString())
        }
        link.text = server.base + "get.php?username=ann&password=pw"
        login.performClick()
        waitFor { c.get().isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java, started(c.get())).setup().get()
        val shown = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // The link login saves a blank user, so MainActivity shows only the saved link.
        assertEquals("Logged in: ${link.text}", shown.text)
    }

    @Test
    fun licenseScreenShowsWhereToBuy() {
        server.addPlaylist(register(), "1", "News", "ann", "pw")
        val s = refresh()!!
        val intent = Intent(AppGlobals.app, LicenseActivity::class.java).putExtra("playlist", "1")
        val a = Robolectric.buildActivity(LicenseActivity::class.java, intent).setup().get()
        val shown = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // LicenseActivity joins the playlist name, the licence line and the buy line with
        // newlines.
        assertEquals("News\nLicence expired on ${LocalDate.now()}\nBuy a licence at ${s.portalUrl}", shown.text)
    }

    @Test
    fun eyeTogglesThePassword() {
        val a = open().get()
        val pass = a.findViewById<EditText>(R.id.pass)
        val eye = a.findViewById<View>(R.id.show_pass)
        pass.setText("secret")
        pass.setSelection(0)
        eye.performClick()
        // Showing the password also moves the cursor to the end, which is 6, the length of
        // "secret".
        assertTrue(pass.transformationMethod == null && eye.isSelected && pass.selectionStart == 6)
        eye.performClick()
        assertTrue(pass.transformationMethod is PasswordTransformationMethod && !eye.isSelected)
    }

    @Test
    fun messageExtraShowsUntilAFieldIsEdited() {
        val a = open(Intent().putExtra("message", "Session ended")).get()
        assertEquals("Session ended", a.text(R.id.error))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.error).visibility)
        a.findViewById<EditText>(R.id.user).setText("x")
        assertEquals(View.GONE, a.findViewById<View>(R.id.error).visibility)
    }
}
