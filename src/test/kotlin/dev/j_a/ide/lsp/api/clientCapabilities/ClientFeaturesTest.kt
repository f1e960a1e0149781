/*
 * Checks that ClientFeatures decide availability from a ClientCapabilities object alone. A feature
 * counts as available when its capability section is present. SemanticTokensDelta also needs
 * `full` given in its object form with delta set.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientFeaturesTest {
  /**
   * Only hover and semantic tokens are set, so every other text document, sync and workspace
   * feature starts out absent.
   */
  private fun capabilities(requests: SemanticTokensClientCapabilitiesRequests) = ClientCapabilities().apply {
    textDocument = TextDocumentClientCapabilities().apply {
      hover = HoverCapabilities()
      semanticTokens = SemanticTokensCapabilities().apply { this.requests = requests }
    }
  }

  @Test
  fun `features follow the announced client capabilities`() {
    // Full(true) is the object form with delta true, which is what SemanticTokensDelta needs.
    val capabilities = capabilities(SemanticTokensClientCapabilitiesRequests(SemanticTokensClientCapabilitiesRequestsFull(true)))
    assertTrue(ClientFeatures.TextDocument.Hover.isAvailable(capabilities))
    assertTrue(ClientFeatures.TextDocument.SemanticTokensDelta.isAvailable(capabilities))
    // No rename section was set, so Rename is not available even though textDocument exists.
    assertFalse(ClientFeatures.TextDocument.Rename.isAvailable(capabilities))
    assertFalse(ClientFeatures.TextSync.DidSave.isAvailable(capabilities))
    assertFalse(ClientFeatures.Workspace.DidChangeConfiguration.isAvailable(capabilities))
    // Setting workspace afterwards flips the answer, which shows the capabilities are read on
    // every call.
    capabilities.workspace = WorkspaceClientCapabilities().apply { didChangeConfiguration = DidChangeConfigurationCapabilities() }
    assertTrue(ClientFeatures.Workspace.DidChangeConfiguration.isAvailable(capabilities))
  }

  @Test
  fun `semantic tokens delta needs the object form of full`() {
    // Here `full` is the boolean true, which is enough for semantic tokens but carries no delta
    // flag.
    val capabilities = capabilities(SemanticTokensClientCapabilitiesRequests(true))
    assertTrue(ClientFeatures.TextDocument.SemanticTokens.isAvailable(capabilities))
    assertFalse(ClientFeatures.TextDocument.SemanticTokensDelta.isAvailable(capabilities))
  }
}
