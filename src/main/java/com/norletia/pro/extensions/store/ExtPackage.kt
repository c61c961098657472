package com.norletia.pro.extensions.store

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import org.json.JSONException

/**
 * Handles an extension package: a .zip (or a .crx wrapper around one)
 * extracted into a per-extension directory.
 */
object ExtPackage {

    /** Strip a CRX header if present, returning the inner zip bytes. */
    fun unwrap(data: ByteArray): ByteArray {
        // A plain zip starts with "PK".
        if (data.size >= 4 && data[0] == 0x50.toByte() && data[1] == 0x4B.toByte()) {
            return data
        }
        require(data.size > 16 && String(data, 0, 4, Charsets.US_ASCII) == "") {
            "Not a .zip or .crx package"
        }
        // CRX header: magic, version, then the header sizes that precede the zip.
        val offset = when (readLittleEndian(data, 4).toInt()) {
            3 -> {
                val headerSize = readLittleEndian(data, 8)
                12 + headerSize.toInt()
            }
            2 -> {
                val pubLen = readLittleEndian(data, 8)
                val sigLen = readLittleEndian(data, 12)
                16 + pubLen.toInt() + sigLen.toInt()
            }
            else -> throw IllegalArgumentException("Unknown CRX version")
        }
        require(offset in 1 until data.size) { "Broken CRX header" }
        return data.copyOfRange(offset, data.size)
    }

    private fun readLittleEndian(bytes: ByteArray, offset: Int): Long =
        (bytes[offset].toLong() and 0xFF) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 3].toLong() and 0xFF) shl 24)

    /**
     * Validate and extract a package into [dir], returning its manifest.
     * The installed layout keeps the manifest at the directory root; the
     * `_metadata/` folder is skipped.
     */
    @Throws(IOException::class, JSONException::class)
    fun extract(bytes: ByteArray, dir: File): ExtManifest {
        val zip = unwrap(bytes)
        val entries = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(zip.inputStream()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                if (e.isDirectory) continue
                // Read only up to the limit, so an entry that inflates past it is never held whole.
                val data = ByteArrayOutputStream().also { out ->
                    val buf = ByteArray(8192)
                    var n = 0
                    while (total + out.size() <= 20_971_520L && zin.read(buf).also { n = it } >= 0) out.write(buf, 0, n)
                }.toByteArray()
                total += data.size
                // 20 MiB of uncompressed content at most.
                if (total > 20_971_520L) {
                    throw IllegalArgumentException("Package too large")
                }
                entries[e.name.replace('\\', '/').trimStart(*charArrayOf())] = data
            }
        }
        // Tolerate one wrapper directory.
        val prefix = if (entries.containsKey("manifest.json")) "" else {
            entries.keys.firstOrNull { it.endsWith("/manifest.json") && it.count { c -> c == '/' } == 1 }
                ?.substringBefore('/')?.plus("/")
                ?: throw IllegalArgumentException("No manifest.json in package")
        }
        val manifest = ExtManifest.parse(
            entries[prefix + "manifest.json"]!!.toString(Charsets.UTF_8)
        )
        // Write into the directory, blocking traversal.
        dir.deleteRecursively()
        dir.mkdirs()
        val root = dir.canonicalFile
        for ((name, data) in entries) {
            if (!name.startsWith(prefix)) continue
            val rel = name.removePrefix(prefix)
            if (rel.isEmpty() || rel.startsWith("_metadata/")) continue
            val out = File(root, rel).canonicalFile
            if (!out.path.startsWith(root.path + File.separator)) {
                throw IllegalArgumentException("Bad path in package: $rel")
            }
            out.parentFile?.mkdirs()
            out.writeBytes(data)
        }
        return manifest
    }

    /** Normalize an arbitrary display name to a stable id fragment. */
    fun idFor(name: String): String =
        name.lowercase().replace(Regex(""), "-").trim(*charArrayOf()).take(40).ifEmpty { "" }
}
