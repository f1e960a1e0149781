/*
 * Tests DocumentUriEncoding. encode percent-encodes reserved characters and non-ASCII text as
 * UTF-8 bytes, encodes ':' and '=' unless told otherwise, and returns the same string when nothing
 * needs encoding. decode reverses `%XX` sequences and leaves '+' alone.
 */
package dev.j_a.ide.lsp.api.uri

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class DocumentUriEncodingTest {
  @Test
  fun `encode percent-encodes runs of reserved characters as UTF-8`() {
    assertEquals("/a%20b/%C3%BC%F0%9F%98%80.txt", DocumentUriEncoding.encode("/a b/ü😀.txt"))
    assertEquals("c%3A/a%3Db", DocumentUriEncoding.encode("c:/a=b"))
    // skipEqualChar keeps '=' as it is, but '&' is still encoded.
    assertEquals("a=b%26c", DocumentUriEncoding.encode("a=b&c", skipEqualChar = true))
    val plain = "/a-b_c.d*"
    // assertSame requires the very same instance back when no character needs encoding.
    assertSame(plain, DocumentUriEncoding.encode(plain))
  }

  @Test
  fun `decode turns percent-encoding back`() {
    assertEquals("/a b/ü😀.txt", DocumentUriEncoding.decode("/a%20b/%C3%BC%F0%9F%98%80.txt"))
    // '+' is not read as a space, unlike in form encoding.
    assertEquals("/a+b", DocumentUriEncoding.decode("/a+b"))
    assertEquals("/c++/a b", DocumentUriEncoding.decode("/c++/a%20b"))
  }
}
