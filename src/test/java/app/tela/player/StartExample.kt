/*
 * A Robolectric run that reports rather than asserts. It starts the login screen as the launcher
 * would against a StandIn server and waits for the QR message to hide. It then walks the view tree
 * to print each visible TextView's class and text, or its hint when the text is empty, and draws
 * the window into login.png under the screenshot.dir property, defaulting to target. The server is
 * stopped in finally even when a step throws.
 */
package app.tela.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.vivaplay.tv.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn

/** The start: opens the login screen against the stand-in server, prints what it shows, saves target/login.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartExample {
    @Test
    fun start() {
        val server = StandIn()
        try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
            waitFor { activity.findViewById<View>(R.id.qr_msg).visibility == View.GONE }
            fun show(v: View) {
                // An invisible view is skipped together with all its children.
                if (v.visibility != View.VISIBLE) return
                if (v is TextView) println("${v.javaClass.simpleName}: ${v.text.ifEmpty { v.hint ?: "" }}")
                if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
            }
            val root = activity.window.decorView
            show(root)
            // The NATIVE graphics mode on the class is what lets draw render real pixels into this
            // bitmap.
            val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(image))
            val file = File(System.getProperty("screenshot.dir", "target"), "login.png")
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to $file")
        } finally {
            server.stop()
        }
    }
}
