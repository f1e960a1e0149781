package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A feature of a language server, see [ServerFeatures].
 */
interface ServerFeature {
    /**
     * @return `true` if the server offers this feature for [file] with [languageId].
     * Without both, the question is about the whole workspace.
     */
    fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: LspLanguageId?): Boolean
}
