// Files made in code for the stub music server: WAV tones for songs and MVs, one-colour PNG images.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

object Media {
    const val TONE_SECONDS = 3
    private const val RATE = 8000
    private val tones = ConcurrentHashMap<String, ByteArray>()

    /** A mono 8 kHz 16-bit WAV tone of TONE_SECONDS; the pitch follows the key and the quality, the flac/ape ones are louder. */
    fun tone(key: String, quality: String): ByteArray = tones.getOrPut("$key/$quality") {
        val freq = 220.0 + abs("$key/$quality".hashCode() % 440)
        val amp = if (quality == "flac" || quality == "ape") 12000.0 else 8000.0
        val n = RATE * TONE_SECONDS
        val out = ByteArrayOutputStream(44 + n * 2)
        fun le32(v: Int) { for (i in 0 until 4) out.write(v shr (8 * i) and 0xff) }
        fun le16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        out.write("RIFF".toByteArray()); le32(36 + n * 2); out.write("WAVEfmt ".toByteArray())
        le32(16); le16(1); le16(1); le32(RATE); le32(RATE * 2); le16(2); le16(16)
        out.write("data".toByteArray()); le32(n * 2)
        for (i in 0 until n) le16((amp * sin(2 * PI * freq * i / RATE)).toInt())
        out.toByteArray()
    }

    /** A 64x64 PNG of one colour taken from the key. */
    fun png(key: String): ByteArray {
        val size = 64
        val h = key.hashCode()
        val rgb = byteArrayOf((64 + (h and 0x7f)).toByte(), (64 + (h shr 8 and 0x7f)).toByte(), (64 + (h shr 16 and 0x7f)).toByte())
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(rgb) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size); val t = type.toByteArray(); data.write(t); data.write(body)
            data.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", ihdr.toByteArray())
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
