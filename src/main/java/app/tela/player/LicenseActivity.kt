package app.tela.player

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import app.vivaplay.tv.R

import x.DeviceRepository

/** For the playlist of extra "playlist": its name, the licence line and the portal URL where a licence is bought. */
class LicenseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = DeviceRepository.current()
        val p = s?.playlists?.firstOrNull { it.id == intent.getStringExtra("playlist") }
        setContentView(TextView(this).apply {
            text = listOfNotNull(p?.name, s?.let(DeviceRepository::licenseStatusText),
                s?.let { getString(R.string.license_buy, it.portalUrl) }).joinToString("\n")
            textSize = 20f
            setPadding(48, 48, 48, 48)
        })
    }
}
