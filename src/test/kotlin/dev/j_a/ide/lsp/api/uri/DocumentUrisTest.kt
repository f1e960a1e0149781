/*
 * Tests DocumentUris: building client URIs from local paths, the LSP identifiers and file names of
 * a DocumentUri, and versions taken from documents. A plain Document gives its version from
 * modificationStamp, while a DocumentEx gives it from modificationSequence. It also tests finding
 * the local folder of a document from a client or server URI. The Provider passes URIs through
 * unmapped, so these tests see only DocumentUris' own encoding.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.uri.DocumentUris.asIdentifier
import dev.j_a.ide.lsp.api.uri.DocumentUris.asVersionedIdentifier
import dev.j_a.ide.lsp.api.uri.DocumentUris.fileName
import dev.j_a.ide.lsp.api.uri.DocumentUris.isFileUri
import dev.j_a.ide.lsp.api.uri.DocumentUris.withoutVersion
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DocumentUrisTest {
  @TempDir
  lateinit var dir: Path

  /**
   * A plain Document whose version comes from modificationStamp, as the check with 3 shows.
   */
  private class TestDocument(override val modificationStamp: Long) : Document

  /**
   * A stamp of 1 but an expected version of 42 shows that a DocumentEx takes its version from
   * modificationSequence.
   */
  private class TestDocumentEx(override val modificationSequence: Int) : DocumentEx {
    override val modificationStamp = 1L
  }

  /** a plug-in's provider whose server sees the client's URIs */
  private object Provider : DocumentUriProvider {
    override fun uriFromServer(uri: String) = UnmappedDocumentUri(uri)
    override fun uriFromClient(file: VirtualFile) = UnmappedDocumentUri(DocumentUris.clientFileUriOf(file.path))
    override fun uriFromClientPath(path: String) = UnmappedDocumentUri(DocumentUris.clientFileUriOf(path))
  }

  private fun fileOf(path: Path) = VirtualFileManager.getInstance().findFileByUrl("file://$path")!!

  @Test
  fun `clientUriOf encodes a local path as an absolute URI`() {
    assertEquals("file:///home/me/a%20b.txt", DocumentUris.clientFileUriOf("/home/me/a b.txt"))
    // A drive letter is lowercased, its colon becomes %3A and a leading slash is added.
    assertEquals("file:///c%3A/Users/a.txt", DocumentUris.clientFileUriOf("C:/Users/a.txt"))
    assertEquals("jar:///lib/a.jar", DocumentUris.clientUriOf("jar", "lib/a.jar"))
  }

  @Test
  fun `a document URI gives its LSP identifiers`() {
    val uri = UnmappedDocumentUri("file:///home/me/a.txt")
    // clientPath is the decoded path of the URI.
    assertEquals(listOf("file", "file:///home/me/a.txt", "/home/me/a.txt"), listOf(uri.scheme, uri.clientUri, uri.clientPath))
    assertEquals(uri, uri.pointer().dereference())
    assertTrue(uri.isFileUri)
    assertFalse(UnmappedDocumentUri("untitled:a").isFileUri)
    assertEquals("a.txt", uri.fileName)
    assertEquals(TextDocumentIdentifier("file:///home/me/a.txt"), uri.asIdentifier())
    assertEquals(VersionedTextDocumentIdentifier("file:///home/me/a.txt", 7), uri.asVersionedIdentifier(TestDocument(7)))
    assertEquals(TextDocumentIdentifier("file:///home/me/a.txt"), uri.asVersionedIdentifier(TestDocument(7)).withoutVersion())
    // A string without a scheme is rejected when the URI is built.
    assertThrows(IllegalArgumentException::class.java) { UnmappedDocumentUri("/home/me/a.txt") }
  }

  @Test
  fun `versionedTextDocumentIdentifier takes the URI from the provider and the version from the document`() {
    val file = fileOf(Files.createFile(dir.resolve("a b.txt")))
    val identifier = DocumentUris.versionedTextDocumentIdentifier(Provider, file, TestDocumentEx(42))
    assertEquals(DocumentUris.clientFileUriOf(file.path), identifier.uri)
    assertEquals(42, identifier.version)
    // lspVersionOf on a plain Document returns its modificationStamp, 3.
    assertEquals(3, DocumentUris.lspVersionOf(TestDocument(3)))
  }

  @Test
  fun `findLocalParentDirectory finds the folder of a document`() {
    val folder = Files.createDirectory(dir.resolve("a b"))
    val parent = DocumentUris.findLocalParentDirectory(Provider.uriFromClientPath("$folder/c.txt"))
    assertEquals(folder.toString(), parent?.path)
    // A missing folder gives null, not its nearest existing ancestor.
    assertNull(DocumentUris.findLocalParentDirectory(Provider.uriFromClientPath("$dir/missing/c.txt")))
    val plusFolder = Files.createDirectory(dir.resolve("c+ d"))
    // `c+%20d` decodes to `c+ d`, so a '+' in a server URI stays a literal plus.
    assertEquals(plusFolder.toString(), DocumentUris.findLocalParentDirectory(Provider.uriFromServer("file://$dir/c+%20d/e.txt"))?.path)
  }
}
