/*
 * Stand-in (test scope) for two servers that can't be had here, played by one HTTP server on 127.0.0.1:
 * - the device server, a licence server: its licence always refuses (status "expired"); only a test's own
 *   call of pay() marks a device paid. Playlists are added as a person adds them on the portal: addPlaylist().
 * - an Xtream portal (player_api.php, get.php) with the accounts given by account().
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StandIn(port: Int = 8088) {
    private class Device(val key: String) {
        var paid = false
        var blocked = false
        var default = ""
        val playlists = LinkedHashMap<String, JSONObject>()
    }

    private val devices = HashMap<String, Device>()
    private val accounts = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:$port/"

    init {
        server.createContext("/") { ex -> ex.use { synchronized(this) { answer(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun account(user: String, pass: String) = synchronized(this) { accounts[user] = pass }

    fun pay(mac: String) = synchronized(this) { devices.getValue(mac).paid = true }

    fun block(mac: String) = synchronized(this) { devices.getValue(mac).blocked = true }

    /** Adds, or with a known [id] replaces, a playlist of the device [mac]. */
    fun addPlaylist(mac: String, id: String, name: String, user: String, pass: String, link: Boolean = false,
                    default: Boolean = false) = synchronized(this) {
        val d = devices.getValue(mac)
        val url = if (link) "${base}get.php?username=$user&password=$pass&type=m3u" else base.removeSuffix("/")
        d.playlists[id] = JSONObject().put("id", id).put("name", name).put("kind", if (link) "link" else "xtream")
            .put("url", url).put("user", if (link) "" else user).put("pass", if (link) "" else pass)
        if (default) d.default = id
    }

    private fun answer(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val path = ex.requestURI.path
        var type = "application/json"
        val (code, body) = when {
            path == "/qr" -> 200.also { type = "image/png" } to qr(q["data"].orEmpty())
            path == "/player_api.php" -> 200 to JSONObject().put("user_info", JSONObject()
                .put("auth", if (known(q)) 1 else 0)).toString().toByteArray()
            path == "/get.php" -> if (known(q)) 200 to "#EXTM3U\n".toByteArray() else 401 to ByteArray(0)
            path.startsWith("/device") -> device(q, path.removePrefix("/device/playlists/").takeIf {
                ex.requestMethod == "DELETE" && it != path })
            else -> 404 to ByteArray(0)
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun known(q: Map<String, String>) = q["username"].let { it != null && accounts[it] == q["password"] }

    /** Registers an unknown MAC with a new key; 409 when the key is not the MAC's; [delete] drops a playlist. */
    private fun device(q: Map<String, String>, delete: String?): Pair<Int, ByteArray> {
        val mac = q["mac"].orEmpty()
        val d = devices[mac]?.also { if (it.key != q["key"]) return 409 to ByteArray(0) }
            ?: Device(UUID.randomUUID().toString().take(8)).also { devices[mac] = it }
        if (delete != null) d.playlists.remove(delete)
        val portal = "${base}portal?mac=$mac"
        val on = d.paid && !d.blocked
        return 200 to JSONObject().put("mac", mac).put("key", d.key).put("portal_url", portal)
            .put("qr_url", base + "qr?data=" + URLEncoder.encode(portal, "UTF-8")).put("blocked", d.blocked)
            .put("license", JSONObject().put("status", if (d.paid) "active" else "expired")
                .put("expires", LocalDate.now().plusYears(if (d.paid) 1 else 0).toString()))
            .put("default_playlist", d.default)
            .put("playlists", JSONArray(d.playlists.values.map {
                it.put("enabled", on).put("reason", if (on) "" else if (d.blocked) "device blocked" else "no licence")
            })).toString().toByteArray()
    }

    private fun qr(data: String): ByteArray {
        val m = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 256, 256)
        val image = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) image.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
