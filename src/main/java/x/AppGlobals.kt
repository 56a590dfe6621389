package x

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object AppGlobals {
    /** The Application, set when the app starts. */
    lateinit var app: Context

    /** A playlist id left by another screen for LoginActivity to open the license screen with. */
    var pendingLicensePlaylist: String? = null

    /** Calls [action] after each change of [input]'s text. */
    fun onTextChanged(input: EditText, action: () -> Unit) {
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = action()
        })
    }
}
