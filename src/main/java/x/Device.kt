package x

import android.content.Context
import android.content.SharedPreferences
import app.vivaplay.tv.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class License(val status: String, val expires: String)

/** A playlist of the account; [kind] is "xtream" (server, user, pass) or "link" (an m3u URL). */
data class Playlist(
    val id: String, val name: String, val kind: String, val url: String,
    val user: String, val pass: String, val enabled: Boolean, val reason: String,
)

data class DeviceStatus(
    val mac: String, val key: String, val qrUrl: String, val portalUrl: String, val blocked: Boolean,
    val license: License?, val defaultPlaylistId: String, val playlists: List<Playlist>,
)

/** The app's SharedPreferences. */
internal fun prefs(ctx: Context = AppGlobals.app): SharedPreferences =
    ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

object CredentialStore {
    /** Server, user and password of the last successful login; empty strings when none. */
    fun saved() = prefs().run { Triple(getString("dns", "")!!, getString("user", "")!!, getString("pass", "")!!) }

    fun save(dns: String, user: String, pass: String) =
        prefs().edit().putString("dns", dns).putString("user", user).putString("pass", pass).apply()
}

object Licensing {
    /** A disabled playlist can be licensed unless the device is blocked or its licence is already active. */
    fun canLicense(s: DeviceStatus, k: Playlist) = !k.enabled && !s.blocked && s.license?.status != "active"
}

object Messages {
    fun text(id: Int): String = AppGlobals.app.getString(id)
}

/** The device server: registration, status, playlists pushed from the portal; and the playlist login. */
object DeviceRepository {
    @Volatile private var status: DeviceStatus? = null
    private val error = MutableStateFlow<Int?>(null)

    /** HTTP status of the last failed device call; null when none. */
    val lastError: StateFlow<Int?> = error

    /** The last status fetched; null before the first and after a failed refresh. */
    fun current() = status

    /** Made once, random and locally administered (02:..), then kept. */
    private fun mac() = prefs().getString("mac", null)
        ?: (listOf(2) + List(5) { Random.nextInt(256) }).joinToString(":") { "%02x".format(it) }
            .also { prefs().edit().putString("mac", it).apply() }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun deviceUrl(path: String) = Messages.text(R.string.api_url) + path +
        "?mac=" + enc(mac()) + "&key=" + enc(prefs().getString("key", "")!!)

    /** Response code and, on 200, the body. */
    private fun http(url: String, method: String = "GET"): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        return c.responseCode to if (c.responseCode == 200) c.inputStream.bufferedReader().use { it.readText() } else ""
    }

    suspend fun refresh(): DeviceStatus? = withContext(Dispatchers.IO) {
        status = try {
            val (code, body) = http(deviceUrl("device"))
            error.value = code.takeIf { it != 200 }
            if (code == 200) parse(JSONObject(body)).also { prefs().edit().putString("key", it.key).apply() } else null
        } catch (e: Exception) {
            error.value = null
            null
        }
        status
    }

    private fun parse(j: JSONObject): DeviceStatus {
        val a = j.getJSONArray("playlists")
        val playlists = List(a.length()) {
            a.getJSONObject(it).run {
                Playlist(getString("id"), optString("name"), optString("kind"), optString("url"),
                    optString("user"), optString("pass"), optBoolean("enabled"), optString("reason"))
            }
        }
        return DeviceStatus(j.getString("mac"), j.getString("key"), j.optString("qr_url"), j.optString("portal_url"),
            j.optBoolean("blocked"), j.optJSONObject("license")?.let { License(it.optString("status"), it.optString("expires")) },
            j.optString("default_playlist"), playlists)
    }

    /**
     * With a blank [user], [dns] is a playlist link that must answer with an m3u; else an Xtream server that
     * must authenticate the account. A success is saved for the next start.
     */
    suspend fun login(dns: String, user: String, pass: String): Boolean = withContext(Dispatchers.IO) {
        val ok = try {
            if (user.isBlank()) http(dns).let { it.first == 200 && it.second.startsWith("#EXTM3U") }
            else http("${Urls.normalize(dns)}/player_api.php?username=${enc(user)}&password=${enc(pass)}").let {
                it.first == 200 && JSONObject(it.second).optJSONObject("user_info")?.optInt("auth") == 1
            }
        } catch (e: Exception) {
            false
        }
        if (ok) CredentialStore.save(dns, user, pass)
        ok
    }

    suspend fun deletePlaylist(id: String) {
        withContext(Dispatchers.IO) { runCatching { http(deviceUrl("device/playlists/" + enc(id)), "DELETE") } }
        refresh()
    }

    /** The licence line, e.g. "Licence expired on 2026-12-01"; empty without a licence. */
    fun licenseStatusText(s: DeviceStatus): String = s.license?.let {
        AppGlobals.app.getString(if (it.status == "active") R.string.license_active else R.string.license_expired, it.expires)
    } ?: ""
}
