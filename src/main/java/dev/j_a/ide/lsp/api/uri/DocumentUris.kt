/*
 * Turns DocumentUri values into LSP4J text document identifiers and derives LSP version numbers
 * from IntelliJ documents. It also finds a local parent directory for a URI and builds client URIs
 * from file system paths. The identifiers always carry serverUri because they are sent to the
 * server. findLocalParentDirectory and clientUriOf work on the client side.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import dev.j_a.ide.lsp.api.uri.UriParsing.isWindowsDriveLetter

import java.io.File

import kotlin.jvm.JvmStatic

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

object DocumentUris {

  @JvmStatic
  fun DocumentUri.asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(serverUri)

  @JvmStatic
  fun DocumentUri.asVersionedIdentifier(document: Document): VersionedTextDocumentIdentifier =
    VersionedTextDocumentIdentifier(serverUri, lspVersionOf(document))

  @JvmStatic
  fun versionedTextDocumentIdentifier(
    uriProvider: DocumentUriProvider,
    virtualFile: VirtualFile,
    document: Document,
  ): VersionedTextDocumentIdentifier {
    // Maps the file through the provider so that the identifier holds the server-side URI rather
    // than the local one.
    val uri = uriProvider.uriFromClient(virtualFile)
    return VersionedTextDocumentIdentifier(uri.serverUri, lspVersionOf(document))
  }

  /**
   * LSP document version: the modification sequence of a [DocumentEx],
   * otherwise the document's modification stamp.
   */
  @JvmStatic
  fun lspVersionOf(document: Document): Int =
    if (document is DocumentEx) document.modificationSequence else document.modificationStamp.toInt()

  @JvmStatic
  fun VersionedTextDocumentIdentifier.withoutVersion(): TextDocumentIdentifier =
    TextDocumentIdentifier(uri)

  @JvmStatic
  @RequiresReadLock
  fun findLocalParentDirectory(documentUri: DocumentUri): VirtualFile? {
    // Fails at once if the caller lacks read access, backing up the annotation at run time.
    ThreadingAssertions.assertReadAccess()
    // Percent escapes are decoded first so that findFileByUrl receives the plain path.
    val plainFileUri = VfsUtilCore.fixURLforIDEA(DocumentUriEncoding.decode(documentUri.clientUri))

    // the parent directory URL is everything before the last slash
    val lastSlashOffset = plainFileUri.lastIndexOf('/')
    // A URI with no slash has no parent URL to look up.
    if (lastSlashOffset == -1) return null
    val fileUrl = plainFileUri.take(lastSlashOffset)
    // Returns null both when no file is found and when the found file is no longer valid.
    return VirtualFileManager.getInstance().findFileByUrl(fileUrl)?.takeIf { it.isValid }
  }

  @JvmStatic
  fun clientUriOf(scheme: String, path: String): String {
    val driveLetter = path.getOrNull(0)
    val colon = path.getOrNull(1)
    val pathWithLowercasedDriveLetter =
      if (driveLetter != null && driveLetter.isWindowsDriveLetter() && colon == ':')
        driveLetter.lowercaseChar() + path.substring(1)
      else
        path
    val unixStylePath =
      if (SystemInfo.isWindows)
        pathWithLowercasedDriveLetter.replace("\\", "/")
      else
        pathWithLowercasedDriveLetter
    val encodedPath = DocumentUriEncoding.encode(unixStylePath)

    val prependSlash = if (unixStylePath.startsWith('/')) encodedPath else "/$encodedPath" // ensure path is absolute

    return if (SystemInfo.isWindows && unixStylePath.startsWith("//"))
      "$scheme:$prependSlash" // ensure form file://host/path
    else
      "$scheme://$prependSlash"
  }

  @JvmStatic
  fun clientFileUriOf(path: String): String = clientUriOf("file", path)

  @JvmStatic
  val DocumentUri.isFileUri: Boolean
    get() = scheme == "file"

  @JvmStatic
  val DocumentUri.fileName: String
    get() = serverPath.substringAfterLast(File.separatorChar)
}
