/*
 * Plain JUnit checks of two pure rules: server normalization and when a playlist may be licensed.
 */
package app.tela.player

import org.junit.Assert.assertEquals
import org.junit.Test
import x.DeviceStatus
import x.License
import x.Licensing
import x.Playlist
import x.Urls

class RulesTest {
    @Test
    fun normalizeComparesServers() {
        assertEquals("http://host.tv:80/Path", Urls.normalize("  HOST.tv:80/Path/ "))
        assertEquals("https://host.tv", Urls.normalize("HTTPS://Host.TV/"))
    }

    @Test
    fun onlyADisabledPlaylistOfAnUnblockedUnlicensedDeviceCanBeLicensed() {
        val off = Playlist("1", "", "xtream", "", "", "", false, "")
        fun s(blocked: Boolean, status: String) = DeviceStatus("", "", "", "", blocked, License(status, ""), "", listOf(off))
        assertEquals(true, Licensing.canLicense(s(false, "expired"), off))
        assertEquals(false, Licensing.canLicense(s(true, "expired"), off))
        assertEquals(false, Licensing.canLicense(s(false, "active"), off))
        assertEquals(false, Licensing.canLicense(s(false, "expired"), off.copy(enabled = true)))
    }
}
