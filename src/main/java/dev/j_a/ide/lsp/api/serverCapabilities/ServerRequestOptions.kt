package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Paths
import org.eclipse.lsp4j.DocumentFilter

/**
 * Options of a [ServerRequest], static or registered, with the [documentSelector] of the documents they apply to.
 * Without a [documentSelector] they apply to every document.
 */
data class ServerRequestOptions<D>(val options: D, val documentSelector: List<DocumentFilter>?) {
    /**
     * @return `true` if these options apply to [file] with [languageId]; with neither, they apply to the whole workspace.
     */
    internal fun appliesTo(file: VirtualFile?, languageId: LspLanguageId?): Boolean =
        documentSelector == null || file == null && languageId == null || documentSelector.any { it.matches(file, languageId) }

    private fun DocumentFilter.matches(file: VirtualFile?, languageId: LspLanguageId?): Boolean =
        (language == null || language == languageId?.id) &&
            (scheme == null || scheme == file?.url?.substringBefore(':')) &&
            (pattern == null || file != null && FileSystems.getDefault().getPathMatcher("glob:$pattern").matches(Paths.get(file.path)))
}

/**
 * @return the options of the first entry that applies to [file] with [languageId], or `null` if none does.
 */
fun <D> List<ServerRequestOptions<D>>.findOptionsForFile(file: VirtualFile?, languageId: LspLanguageId?): D? =
    firstOrNull { it.appliesTo(file, languageId) }?.options

/**
 * @return the options of all entries that apply to [file] with [languageId], or `null` if none does.
 */
fun <D> List<ServerRequestOptions<D>>.findAllOptionsForFile(file: VirtualFile?, languageId: LspLanguageId?): List<D>? =
    filter { it.appliesTo(file, languageId) }.map { it.options }.ifEmpty { null }
