/*
 * Tests how ServerCapabilitiesStore reads static capabilities in their forms true, options and
 * false, including the workspace fallback. It also tests how registrations apply to the files
 * their document selector matches until they are unregistered, and how findAllOptionsForFile
 * gathers every entry that applies. The internal helpers are shared with ServerFeaturesTest.
 * fileIn creates real files, so the virtual file system can resolve them and selector patterns can
 * match their paths.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonParser
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** a store made from the server capabilities of an initialize result, as JSON */
internal fun storeOf(capabilities: String) =
    ServerCapabilitiesStore(MessageJsonHandler(emptyMap()).gson.fromJson(capabilities, ServerCapabilities::class.java))

/**
 * registerOptions is parsed into a JsonElement, the same form the store's optionsOf receives from
 * JSON-RPC.
 */
internal fun registration(id: String, method: String, registerOptions: String) =
    Registration(id, method, JsonParser.parseString(registerOptions))

/**
 * Creates an empty file and resolves it; `!!` fails the test if the virtual file system can't find
 * it.
 */
internal fun fileIn(dir: Path, name: String): VirtualFile =
    VirtualFileManager.getInstance().findFileByUrl("file://" + Files.createFile(dir.resolve(name)))!!

internal val python = LspLanguageId("python")

class ServerCapabilitiesStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `static capabilities given as true, as options and as false`() {
        // One provider each as true, as an object and as false, plus a provider that exists only
        // under `workspace`.
        val store = storeOf(
            """{"hoverProvider": true, "codeActionProvider": {"resolveProvider": true}, "referencesProvider": false,
               "workspace": {"fileOperations": {"willCreate": {"filters": [{"pattern": {"glob": "**/*.py"}}]}}}}"""
        )
        // true becomes empty HoverRegistrationOptions with no selector.
        assertEquals(listOf(ServerRequestOptions(HoverRegistrationOptions(), null)), store[ServerRequests.TextDocument.hover])
        assertEquals(true, store[ServerRequests.TextDocument.codeAction].single().options.resolveProvider)
        // false gives no entry at all, not an entry with empty options.
        assertTrue(store[ServerRequests.TextDocument.references].isEmpty())
        // willCreateFiles is absent at the top level, so this value comes from the workspace
        // fallback.
        assertEquals("**/*.py", store[ServerRequests.Workspace.willCreateFiles].single().options.filters.single().pattern.glob)
    }

    @Test
    fun `a registration applies to the files of its selector until it is unregistered`() {
        val store = storeOf("{}")
        store.register(
            registration(
                "1", "textDocument/completion",
                """{"documentSelector": [{"language": "python", "pattern": "**/*.py"}], "triggerCharacters": ["."]}""",
            )
        )
        val pyFile = fileIn(dir, "a.py")
        val ktFile = fileIn(dir, "a.kt")
        val options = store[ServerRequests.TextDocument.completion]
        assertEquals(listOf("."), options.findOptionsForFile(pyFile, python)?.triggerCharacters)
        // The language doesn't match, so the one filter fails.
        assertNull(options.findOptionsForFile(ktFile, LspLanguageId("kotlin")))
        assertNull(options.findOptionsForFile(ktFile, python))
        // With neither a file nor a language the question is about the whole workspace, so a
        // selector doesn't exclude it.
        assertNotNull(options.findOptionsForFile(null, null))

        // Unregistration matches on both id and method, which removes the only entry.
        store.unregister(Unregistration("1", "textDocument/completion"))
        assertNull(store[ServerRequests.TextDocument.completion].findOptionsForFile(pyFile, python))
    }

    @Test
    fun `findAllOptionsForFile gives the options of every entry that applies`() {
        // The static diagnostic options have no selector, so they apply to every file.
        val store = storeOf("""{"diagnosticProvider": {"identifier": "static", "interFileDependencies": false, "workspaceDiagnostics": false}}""")
        store.register(registration("1", "textDocument/diagnostic", """{"documentSelector": [{"scheme": "file"}], "identifier": "files"}"""))
        store.register(registration("2", "textDocument/diagnostic", """{"documentSelector": [{"scheme": "untitled"}], "identifier": "new"}"""))
        val file = fileIn(dir, "a.py")
        // The order is static first, then registrations in order; "new" is left out because a
        // local file's URL has the scheme `file`, not `untitled`.
        assertEquals(listOf("static", "files"), store[ServerRequests.TextDocument.diagnostic].findAllOptionsForFile(file, python)?.map { it.identifier })
        // With no entry that applies, the result is null rather than an empty list.
        assertNull(storeOf("{}")[ServerRequests.TextDocument.diagnostic].findAllOptionsForFile(file, python))
    }
}
