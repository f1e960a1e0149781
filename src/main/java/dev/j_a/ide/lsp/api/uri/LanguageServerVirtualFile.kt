package dev.j_a.ide.lsp.api.uri

/**
 * Implemented by virtual files that carry their own LSP [DocumentUri].
 */
interface LanguageServerVirtualFile {
  /**
   * The DocumentUri that this file carries for LSP use.
   */
  val lspUri: DocumentUri
}
