/*
 * A DocumentUri for a single parsed URI whose client and server views are identical: both URI
 * getters return the parsed string, and both path getters return its filePath.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.model.Pointer

@JvmInline
value class UnmappedDocumentUri(val parsedUri: UriParsing.ParsedUri) : DocumentUri {
  /**
   * Any string that UriParsing cannot parse is rejected with IllegalArgumentException.
   */
  constructor(uri: String) : this(UriParsing.parse(uri) ?: throw IllegalArgumentException("Invalid URI: $uri"))

  override val serverUri: String
    get() = parsedUri.uri

  override val clientUri: String
    get() = serverUri

  override val scheme: String
    get() = parsedUri.scheme

  override val serverPath: String
    get() = parsedUri.filePath()
  override val clientPath: String
    get() = serverPath

  override fun pointer(): Pointer<DocumentUri> = Pointer.hardPointer(this)
}
