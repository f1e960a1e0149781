/*
 * Percent-encodes URI paths and decodes them again. encode walks the string and copies characters
 * in the unreserved BitSet unchanged. It gathers each run of other characters into one substring
 * and converts it to UTF-8 bytes, writing each byte as %XX in uppercase hex. decode only calls
 * URLDecoder when the string contains '%'.
 */
package dev.j_a.ide.lsp.api.uri

import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.BitSet

import kotlin.jvm.JvmStatic

/**
 * Percent-encoding of URI paths. Runs of characters outside the unreserved set are encoded
 * as UTF-8 bytes with uppercase hex digits.
 */
object DocumentUriEncoding {

  /**
   * Only ASCII codes are set here, and BitSet.get returns false for any higher code, so every
   * non-ASCII character is encoded.
   */
  private val charsNotEncoded = BitSet(128).apply {
    set('a'.code, 'z'.code + 1)
    set('A'.code, 'Z'.code + 1)
    set('0'.code, '9'.code + 1)
    set('-'.code)
    set('_'.code)
    set('.'.code)
    set('*'.code)
    set('/'.code)
  }

  private val EncodingCharset: Charset = StandardCharsets.UTF_8

  private const val HEX_UPPERCASE_DIFF = 'a' - 'A'

  @JvmStatic
  fun encode(path: String, skipEqualChar: Boolean = false): String {
    var perhapsRequiresEncoding = false
    val length = path.length
    val sb = StringBuilder(length)
    var i = 0
    while (i < length) {
      val char = path[i]
      if (charsNotEncoded.get(char.code) || (skipEqualChar && char == '=')) {
        sb.append(char)
        i++
        continue
      }
      perhapsRequiresEncoding = true
      var end = i
      // Grows the run until the next unreserved character and steps over a high/low surrogate pair
      // as one unit, so a pair is never split across two byte conversions.
      while (end + 1 < length) {
        if (Character.isHighSurrogate(path[end]) && Character.isLowSurrogate(path[end + 1]))
          end++
        if (end + 1 >= length || charsNotEncoded.get(path[end + 1].code))
          break
        end++
      }
      val substring = path.substring(i, end + 1)
      for (byte in substring.toByteArray(EncodingCharset)) {
        sb.append('%')
        val high = Character.forDigit((byte.toInt() shr 4) and 15, 16)
        // forDigit yields lowercase a-f, and subtracting 'a' - 'A' makes them uppercase; for
        // example, byte 0xC3 becomes "%C3".
        sb.append(if (Character.isLetter(high)) high - HEX_UPPERCASE_DIFF else high)
        val low = Character.forDigit(byte.toInt() and 15, 16)
        sb.append(if (Character.isLetter(low)) low - HEX_UPPERCASE_DIFF else low)
      }
      i = end + 1
    }
    // When nothing needed encoding, the original string is returned instead of the builder copy.
    return if (perhapsRequiresEncoding) sb.toString() else path
  }

  @JvmStatic
  fun decode(segmentValue: String): String =
    if (segmentValue.contains('%'))
      /**
       * '+' is rewritten to %2B first because URLDecoder would otherwise decode it as a space.
       */
      URLDecoder.decode(segmentValue.replace("+", "%2B"), EncodingCharset)
    else
      segmentValue
}
