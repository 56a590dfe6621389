package x

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.vivaplay.tv.R
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How an image fits its view: [a] fit inside. */
enum class ha0(val scale: ImageView.ScaleType) { a(ImageView.ScaleType.FIT_CENTER) }

/** Sets images into [view]. */
class Ny(private val view: ImageView) {
    fun set(image: Bitmap?, fit: ha0) {
        view.scaleType = fit.scale
        view.setImageBitmap(image)
    }
}

/** Load listener; [id] picks the reaction. 25: the QR code of [owner], the login screen. */
class z1(private val id: Int, private val owner: Activity) {
    fun done(ok: Boolean) {
        if (id != 25) return
        val msg: TextView = owner.findViewById(R.id.qr_msg)
        if (!ok) msg.setText(R.string.mob_no_connection_tela)
        msg.visibility = if (ok) View.GONE else View.VISIBLE
    }
}

/** Request builder: [c] the URL, [d] the target, [e] the listener, [h] the fit; [b] clears the target at start. */
@Suppress("UNUSED_PARAMETER")
class Dy(ctx: Context) {
    var c = ""
    var d: Ny? = null
    var e: z1? = null
    var h = ha0.a
    private var clear = false

    fun b() {
        clear = true
    }

    fun a() = Request(c, d, e, h, clear)

    class Request(val url: String, val target: Ny?, val listener: z1?, val fit: ha0, val clear: Boolean)
}

/** The app's image loader: fetches and decodes off the main thread, hands the image over on it. */
object L1 {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Suppress("UNUSED_PARAMETER")
    fun p(ctx: Context) = this

    fun b(request: Dy.Request) {
        if (request.clear) request.target?.set(null, request.fit)
        scope.launch {
            val image = withContext(Dispatchers.IO) {
                runCatching { URL(request.url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            if (image != null) request.target?.set(image, request.fit)
            request.listener?.done(image != null)
        }
    }
}
