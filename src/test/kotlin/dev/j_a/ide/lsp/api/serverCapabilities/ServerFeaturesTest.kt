/*
 * Tests how ServerFeatures read what a server offers through a ServerCapabilitiesStore. It covers
 * completion and its values, the two forms of text sync (a bare kind and an options object), the
 * true, options and false forms of semantic tokens, and workspace features that can come from
 * static capabilities or from a later registration. Most checks ask the workspace-wide question,
 * with no file and no language.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import java.nio.file.Path
import org.eclipse.lsp4j.Registration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServerFeaturesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Asks with null file and language, which is the workspace-wide question.
     */
    private fun ServerFeature.isAvailable(store: ServerCapabilitiesStore) = isAvailable(store, null, null)

    @Test
    fun `features of a file follow what the server offers for it`() {
        // Completion given as options and hover given as false.
        val store = storeOf("""{"completionProvider": {"triggerCharacters": [".", "::"]}, "hoverProvider": false}""")
        val file = fileIn(dir, "a.py")
        assertTrue(ServerFeatures.TextDocument.Completion.isAvailable(store, file, python))
        // The trigger strings "." and "::" give the set {'.', ':'}, so a two-character trigger
        // adds only ':'.
        assertEquals(setOf('.', ':'), ServerFeatures.TextDocument.CompletionTriggerCharacters.getValue(store, file, python))
        // The completion options set no resolveProvider, so resolving items is not offered.
        assertFalse(ServerFeatures.TextDocument.CompletionResolveItem.isAvailable(store, file, python))
        assertFalse(ServerFeatures.TextDocument.Hover.isAvailable(store, file, python))
    }

    @Test
    fun `text sync given by kind`() {
        // A bare kind of 2 is the LSP kind Incremental.
        val incremental = storeOf("""{"textDocumentSync": 2}""")
        assertTrue(ServerFeatures.TextSync.IncrementalTextDocumentSync.isAvailable(incremental))
        assertFalse(ServerFeatures.TextSync.FullTextDocumentSync.isAvailable(incremental))
        // A bare nonzero kind also implies open and close notifications, but it says nothing about
        // save.
        assertTrue(ServerFeatures.TextSync.SendOpenClose.isAvailable(incremental))
        assertFalse(ServerFeatures.TextSync.DidSave.isAvailable(incremental))
        // A kind of 0 (None) turns off open and close as well.
        assertFalse(ServerFeatures.TextSync.SendOpenClose.isAvailable(storeOf("""{"textDocumentSync": 0}""")))
    }

    @Test
    fun `text sync given by options`() {
        // Options form: change 1 is Full sync, and `save` is an object with includeText.
        val store = storeOf("""{"textDocumentSync": {"openClose": true, "change": 1, "save": {"includeText": true}}}""")
        assertTrue(ServerFeatures.TextSync.FullTextDocumentSync.isAvailable(store))
        assertFalse(ServerFeatures.TextSync.IncrementalTextDocumentSync.isAvailable(store))
        assertTrue(ServerFeatures.TextSync.SendOpenClose.isAvailable(store))
        assertTrue(ServerFeatures.TextSync.DidSaveDocumentIncludeText.isAvailable(store))
        // willSave is absent from the options, so it is not offered.
        assertFalse(ServerFeatures.TextSync.WillSaveDocument.isAvailable(store))
    }

    @Test
    fun `semantic tokens range and full are offered when true or options, not when false`() {
        // The legend is required in semantic tokens options, so both stores share it.
        val legend = """"legend": {"tokenTypes": ["type"], "tokenModifiers": []}"""
        // `full` as an object with delta true implies both full and delta, while range is false.
        val fullWithDelta = storeOf("""{"semanticTokensProvider": {"full": {"delta": true}, "range": false, $legend}}""")
        assertFalse(ServerFeatures.TextDocument.SemanticTokensRange.isAvailable(fullWithDelta))
        assertTrue(ServerFeatures.TextDocument.SemanticTokensFull.isAvailable(fullWithDelta))
        assertTrue(ServerFeatures.TextDocument.SemanticTokensDelta.isAvailable(fullWithDelta))
        // An empty object offers range, but `full: false` turns off both full and delta.
        val rangeOnly = storeOf("""{"semanticTokensProvider": {"full": false, "range": {}, $legend}}""")
        assertTrue(ServerFeatures.TextDocument.SemanticTokensRange.isAvailable(rangeOnly))
        assertFalse(ServerFeatures.TextDocument.SemanticTokensFull.isAvailable(rangeOnly))
        assertFalse(ServerFeatures.TextDocument.SemanticTokensDelta.isAvailable(rangeOnly))
    }

    @Test
    fun `workspace features`() {
        val store = storeOf(
            """{"executeCommandProvider": {"commands": ["run"]},
               "workspace": {"workspaceFolders": {"supported": true, "changeNotifications": true}}}"""
        )
        // The value is the list of command names as given.
        assertEquals(listOf("run"), ServerFeatures.Workspace.ExecuteCommandSupportedNames.getValue(store, null, null))
        assertTrue(ServerFeatures.Workspace.WorkspaceFolders.isAvailable(store))
        assertTrue(ServerFeatures.Workspace.DidChangeWorkspaceFolders.isAvailable(store))
        // Not declared statically, so it is not offered until the registration below.
        assertFalse(ServerFeatures.Workspace.DidChangeConfiguration.isAvailable(store))
        // A registration without registerOptions is enough to offer the feature.
        store.register(Registration("1", "workspace/didChangeConfiguration"))
        assertTrue(ServerFeatures.Workspace.DidChangeConfiguration.isAvailable(store))
    }
}
