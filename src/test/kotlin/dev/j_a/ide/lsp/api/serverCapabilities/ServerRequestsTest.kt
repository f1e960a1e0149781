/*
 * Tests the ServerRequests registry: every request appears once with its method, registration
 * method, parameter type and options types. It also checks that findByStaticOptionsGetter maps a
 * ServerCapabilities getter back to its request. Finally it checks that
 * getStaticServerCapabilities reads only the capabilities object holding that request's options,
 * leaving the unwrapping of values to the store.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import kotlin.reflect.jvm.javaMethod
import org.eclipse.lsp4j.HoverOptions
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerRequestsTest {
    @Test
    fun `the registry holds every request with its method and options type`() {
        val methods = ServerRequests.getAllRegistered().map { it.method }
        assertTrue(methods.containsAll(listOf("initialize", "textDocument/hover", "textDocument/didOpen", "workspace/willCreateFiles")))
        // Equal sizes before and after turning the list into a set prove no method is registered
        // twice.
        assertEquals(methods.size, methods.toSet().size)

        val hover = ServerRequests.TextDocument.hover
        assertEquals("textDocument/hover", hover.registrationMethod)
        assertEquals(HoverRegistrationOptions::class.java, hover.dynamicOptionsType)
        // Semantic tokens register under the shared method textDocument/semanticTokens.
        assertEquals("textDocument/semanticTokens", ServerRequests.TextDocument.semanticTokens.registrationMethod)
        assertEquals(InlayHint::class.java, ServerRequests.TextDocument.inlineHintResolve.parameterType)
        // didOpen's options are parameterized over the kind and options forms of textDocumentSync.
        assertEquals(
            listOf(TextDocumentSyncKind::class.java, TextDocumentSyncOptions::class.java),
            ServerRequests.TextSync.didOpen.dynamicOptionsTypeArguments?.toList(),
        )
    }

    @Test
    fun `findByStaticOptionsGetter finds the request of a getter`() {
        // The lookup uses the reflected getter Method; the same getter textDocumentSync maps to
        // didOpen.
        assertSame(ServerRequests.TextDocument.hover, ServerRequests.findByStaticOptionsGetter(ServerCapabilities::getHoverProvider.javaMethod!!))
        assertSame(ServerRequests.TextSync.didOpen, ServerRequests.findByStaticOptionsGetter(ServerCapabilities::getTextDocumentSync.javaMethod!!))
        // positionEncoding belongs to no request, so the lookup gives null.
        assertNull(ServerRequests.findByStaticOptionsGetter(ServerCapabilities::getPositionEncoding.javaMethod!!))
    }

    @Test
    fun `static capabilities are read from the part that holds them`() {
        val capabilities = ServerCapabilities().apply {
            setHoverProvider(true)
            workspace = WorkspaceServerCapabilities(WorkspaceFoldersOptions())
        }
        // The raw Either comes back unchanged; turning true into options is done by the store.
        assertEquals(Either.forLeft<Boolean, HoverOptions>(true), ServerRequests.TextDocument.hover.getStaticServerCapabilities(capabilities))
        val workspaceFolders = ServerRequests.Workspace.workspaceFolders
        assertSame(capabilities.workspace.workspaceFolders, workspaceFolders.getStaticServerCapabilities(capabilities.workspace))
        // workspaceFolders isn't held at the top level, so null here is what makes the store try
        // the workspace part.
        assertNull(workspaceFolders.getStaticServerCapabilities(capabilities))
        // fileOperations is unset, so didCreateFiles has no static options.
        assertNull(ServerRequests.Workspace.didCreateFiles.getStaticServerCapabilities(capabilities))
    }
}
