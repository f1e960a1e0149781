package dev.j_a.ide.lsp.api.serverCapabilities

/**
 * LSP language identifier of a document, e.g. `kotlin` or `python`.
 */
@JvmInline
value class LspLanguageId(val id: String)
