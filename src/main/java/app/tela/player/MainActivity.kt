package app.tela.player

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import app.vivaplay.tv.R

import x.CredentialStore

/** Opened after a login ("fresh_login"): shows who is logged in, the saved server and user, or the link. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (dns, user) = CredentialStore.saved()
        setContentView(TextView(this).apply {
            text = getString(R.string.logged_in, if (user.isBlank()) dns else "$dns · $user")
            textSize = 20f
            setPadding(48, 48, 48, 48)
        })
    }
}
