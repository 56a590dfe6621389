package x

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class PollResult { OK, ERROR }

/** A playlist that stopped answering in the player. */
data class FailedPlaylist(val url: String, val name: String, val user: String)

object FailoverState {
    /** Set by the player when its playlist stops answering. */
    var failedPlaylist: FailedPlaylist? = null
}

object Urls {
    /** For comparing servers: trimmed, scheme and host lower-cased, http:// when none, no trailing slash. */
    fun normalize(url: String): String {
        val u = url.trim().let { if ("://" in it) it else "http://$it" }
        val rest = u.substringAfter("://")
        val host = rest.substringBefore('/')
        return "${u.substringBefore("://").lowercase()}://${host.lowercase()}${rest.substring(host.length)}"
            .removeSuffix("/")
    }
}

/**
 * Runs [poll] every 10 s. After three ERRORs in a row it reports [onPaused] (true) and stops until the next
 * [start].
 */
class Poller(
    private val scope: CoroutineScope,
    private val onPaused: (Boolean) -> Unit,
    private val poll: suspend () -> PollResult,
) {
    /** Set once the screen is done; no start after that. */
    var stopped = false
    private var job: Job? = null

    /** Polls at once when [now], else after the interval. */
    fun start(now: Boolean) {
        if (stopped || job?.isActive == true) return
        onPaused(false)
        job = scope.launch {
            if (!now) delay(INTERVAL)
            var errors = 0
            while (true) {
                errors = if (poll() == PollResult.ERROR) errors + 1 else 0
                if (errors >= 3) break
                delay(INTERVAL)
            }
            onPaused(true)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val INTERVAL = 10_000L
    }
}
