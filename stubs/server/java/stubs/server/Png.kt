/*
 * A replacement for the app's API server, for tests and local runs: the small PNG pictures it serves
 * for every image URL it hands out. Each key gets its own colour (a diagonal two-tone pattern), so
 * different images look different and the same image always looks the same.
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

object Png {

    const val MAX_SIDE = 2048

    fun color(key: String): Int {
        val h = key.hashCode()
        // Mid-range channels, so white and black text both stay readable over the image.
        val r = 60 + (h ushr 16 and 0xff) % 150
        val g = 60 + (h ushr 8 and 0xff) % 150
        val b = 60 + (h and 0xff) % 150
        return (r shl 16) or (g shl 8) or b
    }

    private val cache = object : LinkedHashMap<String, ByteArray>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean = size > 256
    }

    /** [render], remembering the pictures drawn last. */
    fun cached(key: String, width: Int, height: Int): ByteArray {
        val id = "$key@${width}x$height"
        synchronized(cache) { cache[id] }?.let { return it }
        val png = render(key, width, height)
        synchronized(cache) { cache[id] = png }
        return png
    }

    fun colorHex(key: String): String = "#%06x".format(color(key))

    /** A [width] x [height] RGB PNG for [key]. */
    fun render(key: String, width: Int, height: Int): ByteArray {
        val w = width.coerceIn(1, MAX_SIDE)
        val h = height.coerceIn(1, MAX_SIDE)
        val base = color(key)
        val light = shade(base, 40)
        val raw = ByteArrayOutputStream(h * (w * 3 + 1))
        val row = ByteArray(w * 3 + 1)
        val band = maxOf(8, (w + h) / 12)
        for (y in 0 until h) {
            row[0] = 0
            for (x in 0 until w) {
                val c = if (((x + y) / band) % 2 == 0) base else light
                row[1 + x * 3] = (c shr 16).toByte()
                row[2 + x * 3] = (c shr 8).toByte()
                row[3 + x * 3] = c.toByte()
            }
            raw.write(row)
        }
        val compressed = ByteArrayOutputStream()
        DeflaterOutputStream(compressed, Deflater(Deflater.BEST_SPEED)).use { it.write(raw.toByteArray()) }

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0d, 0x0a, 0x1a, 0x0a))
        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(w); writeInt(h)
            writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0)
        }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", compressed.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun shade(c: Int, amount: Int): Int {
        val r = minOf(255, (c shr 16 and 0xff) + amount)
        val g = minOf(255, (c shr 8 and 0xff) + amount)
        val b = minOf(255, (c and 0xff) + amount)
        return (r shl 16) or (g shl 8) or b
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        d.write(typeBytes)
        d.write(data)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        d.writeInt(crc.value.toInt())
    }
}
