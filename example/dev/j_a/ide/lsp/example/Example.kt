/*
 * Takes a file path and an LSP language id from the command line and builds a
 * ServerCapabilitiesStore from two recorded JSON answers of a language server. It then prints how
 * the file looks to the server, as a URI, a file name and a versioned identifier. For each
 * ServerFeature field of the TextSync, TextDocument and Workspace groups of ServerFeatures, it
 * prints whether the server offers that feature for this file and language, and the feature's
 * value where it has one. The registrations are added before any feature is queried, because the
 * store reads them only when asked.
 */
package dev.j_a.ide.lsp.example

import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.serverCapabilities.LspLanguageId
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatureWithValue
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.api.uri.DocumentUris.fileName
import dev.j_a.ide.lsp.api.uri.UnmappedDocumentUri
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.system.exitProcess
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/**
 * Example of a plug-in's use of the library: what a language server offers for a local file.
 * Usage: `<file> <language id>`; the server's answers are the sample files beside this program.
 */

/** the plug-in's URIs: the server sees the client's file URIs as they are */
private object LocalUriProvider : DocumentUriProvider {
  /**
   * The server's string is wrapped unchanged, so server and client URIs are the same text.
   */
  override fun uriFromServer(uri: String) = UnmappedDocumentUri(uri)
  /**
   * Delegates to uriFromClientPath, so a VirtualFile and its path string give the same URI.
   */
  override fun uriFromClient(file: VirtualFile) = uriFromClientPath(file.path)
  override fun uriFromClientPath(path: String) = UnmappedDocumentUri(DocumentUris.clientFileUriOf(path))
}

/** the IDE's document of the file, not changed since it was opened */
private class OpenedDocument : DocumentEx {
  /**
   * A DocumentEx gives its LSP version from modificationSequence, so the identifier printed below
   * has version 1; the stamp is not used for that.
   */
  override val modificationStamp = 0L
  override val modificationSequence = 1
}

fun main(args: Array<String>) {
  // A wrong argument count exits with 2, and a file that can't be found exits with 1.
  if (args.size != 2) {
    System.err.println("usage: <file> <language id>")
    exitProcess(2)
  }
  val path = Paths.get(args[0]).toAbsolutePath().normalize()
  // findFileByUrl returns null for a path the virtual file system doesn't know, which ends the
  // program here.
  val file = VirtualFileManager.getInstance().findFileByUrl("file://$path")
    ?: run { System.err.println("no such file: $path"); exitProcess(1) }
  val languageId = LspLanguageId(args[1])

  // the language server's answers: its initialize result, then a client/registerCapability request
  val gson = MessageJsonHandler(emptyMap()).gson
  // Both sample paths are relative to the working directory, so the program has to be started from
  // the directory that holds `example/`.
  val initializeResult = gson.fromJson(Files.readString(Paths.get("example/initialize-result.json")), InitializeResult::class.java)
  val registrationParams = gson.fromJson(Files.readString(Paths.get("example/register-capability.json")), RegistrationParams::class.java)
  val store = ServerCapabilitiesStore(initializeResult.capabilities)
  // Each registration is appended after the static capabilities, so a feature can be offered by
  // either source.
  registrationParams.registrations.forEach(store::register)

  val uri = LocalUriProvider.uriFromClient(file)
  // The URI comes from LocalUriProvider and the version from OpenedDocument.
  val identifier = DocumentUris.versionedTextDocumentIdentifier(LocalUriProvider, file, OpenedDocument())
  println("Document ${file.path} (${languageId.id})")
  println("  server URI: ${uri.serverUri}")
  println("  file name: ${uri.fileName}")
  println("  versioned identifier: uri=${identifier.uri}, version=${identifier.version}")

  // serverInfo is optional in an initialize result, so a server without it prints "null" here.
  println("Features of ${initializeResult.serverInfo?.name} for this file:")
  for (group in listOf(ServerFeatures.TextSync, ServerFeatures.TextDocument, ServerFeatures.Workspace)) {
    // Only fields whose type is a ServerFeature are listed, so any other field of a group is
    // skipped.
    for (field in group.javaClass.declaredFields.filter { ServerFeature::class.java.isAssignableFrom(it.type) }) {
      // Group fields may be private; trySetAccessible returns false instead of throwing when
      // access is refused.
      field.trySetAccessible()
      val feature = field.get(group) as ServerFeature
      val offered = if (feature.isAvailable(store, file, languageId)) "offered" else "not offered"
      // Only a ServerFeatureWithValue has a value; a null value, or a feature without one, adds
      // nothing after "offered" or "not offered".
      val value = (feature as? ServerFeatureWithValue<*>)?.getValue(store, file, languageId)?.let { " " + gson.toJson(it) } ?: ""
      println("  ${group.javaClass.simpleName}.${field.name}: $offered$value")
    }
  }
}
