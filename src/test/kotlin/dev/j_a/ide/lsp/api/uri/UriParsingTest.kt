/*
 * Tests UriParsing.parse. It splits a URI into scheme, authority, decoded path, query and
 * fragment, and gives null when there is no scheme. Equality ignores the case of the scheme and
 * compares the path by the file system's case sensitivity. filePath builds UNC, drive-letter or
 * Unix-style paths, and `with` replaces chosen parts while leaving the rest as they were.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.util.SystemInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UriParsingTest {
  /**
   * `!!` fails the test at once if parsing gives null.
   */
  private fun parse(uri: String) = UriParsing.parse(uri)!!

  @Test
  fun `parse splits a URI into its parts`() {
    val uri = parse("file://host/a%20b/c.txt?q=1#frag")
    assertEquals("file", uri.scheme)
    assertEquals("host", uri.authority)
    assertEquals("/a b/c.txt", uri.uriPath)
    assertEquals("q=1", uri.query)
    assertEquals("frag", uri.fragment)
    // The file name is the last segment of the decoded path.
    assertEquals("c.txt", uri.uriFileName)

    val plain = parse("untitled:Untitled-1")
    // Without `//` there is no authority, and the path stays as written, without a leading slash.
    assertEquals(listOf(null, "Untitled-1", null, null), listOf(plain.authority, plain.uriPath, plain.query, plain.fragment))
    // An authority with no path gives the path "/".
    assertEquals("/", parse("file://host").uriPath)
    val hashQuery = parse("file:///a/b.txt#f?x")
    // A '?' after '#' belongs to the fragment, so the query is null.
    assertEquals(listOf("/a/b.txt", null, "f?x"), listOf(hashQuery.uriPath, hashQuery.query, hashQuery.fragment))
  }

  @Test
  fun `parse gives null without a scheme`() {
    assertNull(UriParsing.parse("/home/me/a.txt"))
    // An empty scheme before ':' counts as no scheme.
    assertNull(UriParsing.parse(":a"))
  }

  @Test
  fun `equal URIs ignore the case of the scheme and follow the file system in the path`() {
    assertEquals(parse("FILE:///a/b.txt"), parse("file:///a/b.txt"))
    assertEquals(parse("FILE:///a/b.txt").hashCode(), parse("file:///a/b.txt").hashCode())
    // The comparison of `A/B` with `a/b` follows the file system, so the assertion changes by
    // platform.
    assertEquals(!SystemInfo.isFileSystemCaseSensitive, parse("file:///A/B.txt") == parse("file:///a/b.txt"))
    // An empty query "?" differs from having no query at all.
    assertNotEquals(parse("file:///a/b.txt"), parse("file:///a/b.txt?"))
    assertNotEquals(parse("file:///a/b.txt"), parse("file://h/a/b.txt"))
  }

  @Test
  fun `filePath gives UNC paths, drive letters and Unix style paths`() {
    // An authority makes the path a UNC path with a double leading separator.
    assertEquals("//server/share/a.txt", parse("file://server/share/a.txt").filePath('/'))
    assertEquals("\\\\server\\share\\a.txt", parse("file://server/share/a.txt").filePath('\\'))
    // unixStyle drops the authority and keeps only the path.
    assertEquals("/share/a.txt", parse("file://server/share/a.txt").filePath('/', unixStyle = true))
    // The leading slash before the drive is dropped, and the drive letter is lowercased.
    assertEquals("c:\\x\\a.txt", parse("file:///C:/x/a.txt").filePath('\\'))
    // In unixStyle the decoded colon and the case of the drive letter are kept, along with the
    // leading slash.
    assertEquals("/C:/x/a.txt", parse("file:///C%3A/x/a.txt").filePath('/', unixStyle = true))
    // A scheme other than file gives just the path, without the authority.
    assertEquals("/share/a.txt", parse("ssh://server/share/a.txt").filePath('/'))
  }

  @Test
  fun `with replaces the given parts`() {
    val uri = parse("file:///a/b.txt?q=1")
    assertEquals("file:///a/b.txt?q=1#f", uri.with(fragment = "f"))
    // '=' inside the query is left unencoded.
    assertEquals("file:///a/b.txt?x=a=b#f", uri.with(query = "x=a=b", fragment = "f"))
    // A replaced path is encoded again, so its space becomes %20.
    assertEquals("jar://host/c%20d?q=1", uri.with(scheme = "jar", authority = "host", path = "/c d"))
    assertEquals("file:///a/b.txt?q=1", uri.with())
    // A new query is placed before the existing fragment.
    assertEquals("file:///a?x#f", parse("file:///a#f").with(query = "x"))
    // Adding an authority adds `//` to a URI that had none.
    assertEquals("untitled://h/a", parse("untitled:/a").with(authority = "h"))
  }
}
