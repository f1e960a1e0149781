package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A feature of the client, see [ClientFeatures].
 */
interface ClientFeature {
  /**
   * @return `true` if the client announces this feature in its [capabilities].
   */
  fun isAvailable(capabilities: ClientCapabilities): Boolean
}
