/*
 * Resolves a DocumentUri to its VirtualFile, either directly or as a suspend call.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile

interface LanguageServerFileSupport {
  fun findFile(uri: DocumentUri): VirtualFile?

  suspend fun findFileAsync(uri: DocumentUri): VirtualFile?
}
