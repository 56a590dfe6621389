/*
 * Activity helpers: LocaleManager applies the language tag stored under "lang" in the app prefs,
 * and WindowStyle sets fullscreen and keep-screen-on.
 */
package x

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import java.util.Locale

/** Applies the language kept under "lang", when one is kept. */
object LocaleManager {
    private fun locale(ctx: Context) = prefs(ctx).getString("lang", null)?.let { Locale.forLanguageTag(it) }

    /**
     * Returns a new context that carries the locale and leaves ctx unchanged; it returns ctx
     * itself when no language is stored.
     */
    fun wrap(ctx: Context): Context {
        val l = locale(ctx) ?: return ctx
        return ctx.createConfigurationContext(Configuration(ctx.resources.configuration).apply { setLocale(l) })
    }

    @Suppress("DEPRECATION")
    fun applyTo(activity: Activity) {
        val l = locale(activity) ?: return
        val res = activity.resources
        // Copies the configuration before setLocale, so the live configuration changes only
        // through updateConfiguration, in place on the activity's resources.
        res.updateConfiguration(Configuration(res.configuration).apply { setLocale(l) }, res.displayMetrics)
    }
}

object WindowStyle {
    /** Fullscreen, with the screen kept on. */
    @Suppress("DEPRECATION")
    fun setup(activity: Activity) = activity.window.addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
