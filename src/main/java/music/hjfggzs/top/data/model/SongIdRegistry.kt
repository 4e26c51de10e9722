/*
 * Turns raw song ids into Long ids: numeric text parses directly, blank text gives 0, and any
 * other text gets a cached positive hash-based id that rawFor maps back.
 */
package music.hjfggzs.top.data.model

import java.util.concurrent.ConcurrentHashMap

object SongIdRegistry {
    private val longToRaw = ConcurrentHashMap<Long, String>()
    private val rawToLong = ConcurrentHashMap<String, Long>()

    fun stableLong(raw: String): Long {
        val trimmed = raw.trim()
        trimmed.toLongOrNull()?.let { return it }
        if (trimmed.isEmpty()) return 0L
        return rawToLong.getOrPut(trimmed) {
            // A zero hash becomes 1, so 0 stays reserved for blank input.
            val id = kotlin.math.abs(trimmed.hashCode().toLong()).coerceAtLeast(1L)
            longToRaw[id] = trimmed
            id
        }
    }

    fun rawFor(id: Long): String? = longToRaw[id]
}
