/*
 * Builds a vertical login form in code with a URI field, a login button and a hidden error line.
 * Each click hands the trimmed link, with blank user and password, to DeviceRepository.login,
 * which treats it as a playlist link. On success it opens MainActivity as the root of a new task
 * with the fresh_login extra and finishes; otherwise it shows link_fail. The coroutine scope runs
 * on the main thread and is cancelled in onDestroy.
 */
package app.tela.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import app.vivaplay.tv.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import x.DeviceRepository

/** Login with a playlist link instead of server, user and password. */
class LinkLoginActivity : Activity() {
    /**
     * The SupervisorJob keeps a failed child from cancelling the scope for later clicks, and
     * Dispatchers.Main lets the login result touch the views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = EditText(this).apply {
            setHint(R.string.hint_link)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val error = TextView(this).apply { visibility = View.GONE }
        val login = Button(this).apply { setText(R.string.login_button) }
        login.setOnClickListener {
            error.visibility = View.GONE
            scope.launch {
                // A blank user selects the link branch: it succeeds only on a 200 answer whose
                // body starts with #EXTM3U, and on success the link is saved through
                // CredentialStore. An empty link fails there too, because building the URL throws.
                if (DeviceRepository.login(link.text.toString().trim(), "", "")) {
                    // NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back
                    // from MainActivity does not return to this form.
                    startActivity(Intent(this@LinkLoginActivity, MainActivity::class.java)
                        .putExtra("fresh_login", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                } else {
                    error.setText(R.string.link_fail)
                    error.visibility = View.VISIBLE
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(link)
            addView(login)
            addView(error)
        })
    }

    override fun onDestroy() {
        // Cancels a login still running, so its result never reaches the views of a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }
}
