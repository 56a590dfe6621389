package app.tela.player

import android.app.Application

import x.AppGlobals

/** The Application: makes itself the app-wide context. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGlobals.app = this
    }
}
