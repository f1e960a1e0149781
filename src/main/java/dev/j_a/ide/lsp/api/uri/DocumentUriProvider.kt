/*
 * Creates DocumentUri values from a server URI, a client VirtualFile or a client path.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile

interface DocumentUriProvider {
  fun uriFromServer(uri: String): DocumentUri

  fun uriFromClient(file: VirtualFile): DocumentUri

  fun uriFromClientPath(path: String): DocumentUri
}
