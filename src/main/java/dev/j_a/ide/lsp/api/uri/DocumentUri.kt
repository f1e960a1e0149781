package dev.j_a.ide.lsp.api.uri

import com.intellij.model.Pointer

/**
 * Mapped document URI consisting of client and server specific URI referencing the same resource.
 * [DocumentUriProvider] allows conversion between client and server URIs.
 * Can be obtained by:
 * ```
 * val documentUri: DocumentUri = documentUriProvider.uriFromServer(serverUri)
 * val documentUri: DocumentUri = documentUriProvider.uriFromClient(localFile)
 * val documentUri: DocumentUri = documentUriProvider.uriFromClientPath(clientPath)
 * ```
 */
interface DocumentUri {
  /**
   * URI scheme shared by both forms.
   */
  val scheme: String

  /**
   * The URI as the language server sees it; clientUri refers to the same resource from the IDE
   * side.
   */
  val serverUri: String

  val serverPath: String

  val clientUri: String

  val clientPath: String

  /**
   * Pointer that can be dereferenced later to get this URI back.
   */
  fun pointer(): Pointer<DocumentUri>
}
