/*
 * Coil image listener that acts only when id is 25, on the qr_msg text of the owner activity. A
 * loaded image hides qr_msg, and a failed load shows it with the no-connection text. Any other id
 * does nothing on either outcome.
 */
package x

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.vivaplay.tv.R
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/** Image load listener; [id] picks the reaction. 25: the QR code of [owner], the login screen. */
class ImageLoadListener(private val id: Int, private val owner: Activity) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) = done(true)

    override fun onError(request: ImageRequest, result: ErrorResult) = done(false)

    private fun done(ok: Boolean) {
        if (id != 25) return
        val msg: TextView = owner.findViewById(R.id.qr_msg)
        if (!ok) msg.setText(R.string.mob_no_connection_tela)
        msg.visibility = if (ok) View.GONE else View.VISIBLE
    }
}
