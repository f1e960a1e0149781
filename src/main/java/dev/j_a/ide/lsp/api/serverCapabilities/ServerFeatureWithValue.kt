package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile

/**
 * A [ServerFeature] that carries a value, e.g. the trigger characters of completion.
 */
interface ServerFeatureWithValue<T> : ServerFeature {
    /**
     * @return the value of this feature for [file] with [languageId], or `null` if the server does not offer it.
     */
    fun getValue(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: LspLanguageId?): T?
}
