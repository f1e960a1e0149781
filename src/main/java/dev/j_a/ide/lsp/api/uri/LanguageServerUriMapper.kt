package dev.j_a.ide.lsp.api.uri

/**
 * Converts URIs between the language server's and the client's view of the file system.
 * See [LanguageServerWslUriMapper]
 *
 * Make sure you use an actual incremental cache with eviction
 * and thread-safe implementation if your implementation should be efficient.
 */
interface LanguageServerUriMapper {
  fun fromServerUri(serverUri: String): String

  fun toServerUri(localUri: String): String

  /**
   * Passes URIs through unchanged in both directions, so server and client URIs are identical.
   */
  object Identity : LanguageServerUriMapper {
    override fun fromServerUri(serverUri: String): String = serverUri

    override fun toServerUri(localUri: String): String = localUri
  }
}
