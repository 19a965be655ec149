// A stand-in for the SelroLix server, written for tests and local runs: query, filter, multipart and zip helpers.
package com.selrolix.stub.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Decoded query parameters; the last one wins when a name repeats. */
internal fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

/**
 * The OData `$filter` as SpatialManager builds it: numeric comparisons joined by `and`
 * (`latitude gt S and latitude lt N and longitude gt W and longitude lt E`). Returns the clauses
 * as (field, op, value), an empty list for no filter, or null for anything else.
 */
internal fun parseFilter(filter: String?): List<Triple<String, String, Double>>? {
    if (filter.isNullOrBlank()) return emptyList()
    val clause = Regex("""^\s*(\w+)\s+(eq|ne|gt|ge|lt|le)\s+(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)\s*$""")
    return filter.split(Regex("""\s+and\s+""")).map { part ->
        val m = clause.find(part) ?: return null
        Triple(m.groupValues[1], m.groupValues[2], m.groupValues[3].toDoubleOrNull() ?: return null)
    }
}

/** The content of the multipart/form-data part called [name], or null when the body is not such a form. */
internal fun multipartPart(contentType: String?, body: ByteArray, name: String): ByteArray? {
    if (contentType == null || !contentType.startsWith("multipart/", ignoreCase = true)) return null
    val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1) ?: return null
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indices are byte offsets
    val delimiter = "--$boundary"
    val wanted = Regex("""(^|[;\s])name="?${Regex.escape(name)}"?($|[;\s])""", RegexOption.MULTILINE)
    var at = text.indexOf(delimiter)
    while (at >= 0 && !text.startsWith("--", at + delimiter.length)) {
        val headersEnd = text.indexOf("\r\n\r\n", at)
        val next = if (headersEnd < 0) -1 else text.indexOf("\r\n$delimiter", headersEnd)
        if (next < 0) return null
        if (wanted.containsMatchIn(text.substring(at + delimiter.length, headersEnd))) return body.copyOfRange(headersEnd + 4, next)
        at = next + 2
    }
    return null
}

/** The bytes a download of [f] carries: a file as is, a folder as a zip of its files. */
internal fun payload(f: File): ByteArray {
    if (!f.isDirectory) return f.readBytes()
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        f.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
            zip.putNextEntry(ZipEntry(file.relativeTo(f).invariantSeparatorsPath))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}
