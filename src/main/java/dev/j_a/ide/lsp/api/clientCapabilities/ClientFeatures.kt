/*
 * Defines named, reusable predicates over the LSP ClientCapabilities a client sends, each deciding
 * whether the client supports one protocol feature. Every public value is built by the private
 * feature helper, which pairs a debug name with a lambda whose receiver is ClientCapabilities.
 * ClientFeatureImpl.isAvailable simply runs that lambda against the capabilities passed in. Nested
 * objects group the predicates by the capability section they read: text sync, text document,
 * window and workspace. Most checks either test a section for non-null presence or compare an
 * optional flag to true, so a missing section counts as unsupported.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * Construct predefined features of the client which can control behavior on the **server** side.
 */
object ClientFeatures {
  /**
   * Flags are compared with == true because the safe-call chain yields Boolean?; if textDocument
   * or synchronization is absent the chain is null, and the feature reads as unavailable rather
   * than failing.
   */
  object TextSync {
    val WillSaveDocument: ClientFeature = feature("WillSaveDocument") {
      textDocument?.synchronization?.willSave == true
    }

    val DidSave: ClientFeature = feature("DidSave") {
      textDocument?.synchronization?.didSave == true
    }
  }

  object TextDocument {
    val CodeAction: ClientFeature = feature("CodeAction") {
      textDocument?.codeAction != null
    }

    /**
     * Uses the same presence check as CodeAction, so these two always agree for any capabilities.
     */
    val OptimizeImportsCodeAction: ClientFeature = feature("OptimizeImportsCodeAction") {
      textDocument?.codeAction != null
    }

    val CodeActionResolve: ClientFeature = feature("CodeActionResolve") {
      textDocument?.codeAction?.resolveSupport != null
    }

    val CodeLens: ClientFeature = feature("CodeLens") {
      textDocument.codeLens != null
    }

    val Completion: ClientFeature = feature("Completion") {
      textDocument?.completion != null
    }

    /**
     * True only when the client lists the exact property name documentation among the completion
     * item fields it can resolve later; a null at any step of the chain gives false.
     */
    val CompletionResolveDocumentation: ClientFeature = feature("CompletionResolveDocumentation") {
      textDocument?.completion?.completionItem?.resolveSupport?.properties?.contains("documentation") == true
    }

    val PullDiagnostics: ClientFeature = feature("PullDiagnostics") {
      textDocument?.diagnostic != null
    }

    val DocumentColor: ClientFeature = feature("DocumentColor") {
      textDocument?.colorProvider != null
    }

    val DocumentHighlight: ClientFeature = feature("DocumentHighlight") {
      textDocument?.documentHighlight != null
    }

    val DocumentSymbol: ClientFeature = feature("DocumentSymbol") {
      textDocument?.documentSymbol != null
    }

    val DocumentLink: ClientFeature = feature("DocumentLink") {
      textDocument?.documentLink != null
    }

    val Folding: ClientFeature = feature("Folding") {
      textDocument?.foldingRange != null
    }

    val Formatting: ClientFeature = feature("Formatting") {
      textDocument?.formatting != null
    }

    val RangeFormatting: ClientFeature = feature("RangeFormatting") {
      textDocument?.rangeFormatting != null
    }

    val OnTypeFormatting: ClientFeature = feature("OnTypeFormatting") {
      textDocument?.onTypeFormatting != null
    }

    val Implementation: ClientFeature = feature("Implementation") {
      textDocument?.implementation != null
    }

    val InlayHint: ClientFeature = feature("InlayHint") {
      textDocument.inlayHint != null
    }

    /**
     * Requires at least one resolvable property: a present but empty properties list makes
     * isNullOrEmpty true, which not() turns into false, so this can be false while InlayHint is
     * true.
     */
    val InlayHintResolve: ClientFeature = feature("InlayHintResolve") {
      textDocument.inlayHint?.resolveSupport?.properties.isNullOrEmpty().not()
    }

    val References: ClientFeature = feature("References") {
      textDocument.references != null
    }

    val SelectionRange: ClientFeature = feature("SelectionRange") {
      textDocument.selectionRange != null
    }

    val SignatureHelp: ClientFeature = feature("SignatureHelp") {
      textDocument.signatureHelp != null
    }

    val GoToDefinition: ClientFeature = feature("GoToDefinition") {
      textDocument.definition != null
    }

    val GoToDeclaration: ClientFeature = feature("GoToDeclaration") {
      textDocument.declaration != null
    }

    val TypeHierarchy: ClientFeature = feature("TypeHierarchy") {
      textDocument.typeHierarchy != null
    }

    val CallHierarchy: ClientFeature = feature("CallHierarchy") {
      textDocument.callHierarchy != null
    }

    val Hover: ClientFeature = feature("Hover") {
      textDocument.hover != null
    }

    val SemanticTokens: ClientFeature = feature("SemanticTokens") {
      textDocument.semanticTokens != null
    }

    /**
     * For example, if the client sends full as the plain boolean true, right is null and the
     * result is false.
     */
    val SemanticTokensDelta: ClientFeature = feature("SemanticTokensDelta") {
      // only the object form of "full" can announce delta support
      textDocument.semanticTokens?.requests?.full?.right?.delta == true
    }

    val TypeDefinition: ClientFeature = feature("TypeDefinition") {
      textDocument.typeDefinition != null
    }

    val Rename: ClientFeature = feature("Rename") {
      textDocument.rename != null
    }

    val LinkedEditingRanges: ClientFeature = feature("LinkedEditingRanges") {
      textDocument.linkedEditingRange != null
    }
  }

  object Window {
    /**
     * A null workDoneProgress, meaning the client stated nothing, is treated as false.
     */
    val WorkDoneProgressCreate: ClientFeature = feature("WorkDoneProgressCreate") {
      window.workDoneProgress == true
    }
  }

  object Workspace {
    val Diagnostics: ClientFeature = feature("Diagnostics") {
      workspace?.diagnostics != null
    }

    val WorkspaceSymbol: ClientFeature = feature("WorkspaceSymbol") {
      workspace?.symbol != null
    }

    val WillCreateFiles: ClientFeature = feature("WillCreateFiles") {
      workspace?.fileOperations?.willCreate == true
    }

    val DidCreateFiles: ClientFeature = feature("DidCreateFiles") {
      workspace?.fileOperations?.didCreate == true
    }

    val WillDeleteFiles: ClientFeature = feature("WillDeleteFiles") {
      workspace?.fileOperations?.willDelete == true
    }

    val DidDeleteFiles: ClientFeature = feature("DidDeleteFiles") {
      workspace?.fileOperations?.didDelete == true
    }

    val WillRenameFiles: ClientFeature = feature("WillRenameFiles") {
      workspace?.fileOperations?.willRename == true
    }

    val DidRenameFiles: ClientFeature = feature("DidRenameFiles") {
      workspace?.fileOperations?.didRename == true
    }

    val CodeLensRefresh: ClientFeature = feature("CodeLensRefresh") {
      workspace?.codeLens?.refreshSupport == true
    }

    /**
     * Differs from Diagnostics above: that one needs only the diagnostics section to be present,
     * while this one also needs its refreshSupport flag set to true.
     */
    val DiagnosticRefresh: ClientFeature = feature("DiagnosticRefresh") {
      workspace?.diagnostics?.refreshSupport == true
    }

    val SemanticTokensRefresh: ClientFeature = feature("SemanticTokensRefresh") {
      workspace?.semanticTokens?.refreshSupport == true
    }

    val InlayHintRefresh: ClientFeature = feature("InlayHintRefresh") {
      workspace?.inlayHint?.refreshSupport == true
    }

    val InlineValueRefresh: ClientFeature = feature("InlineValueRefresh") {
      workspace?.inlineValue?.refreshSupport == true
    }

    val DidChangeConfiguration: ClientFeature = feature("DidChangeConfiguration") {
      workspace?.didChangeConfiguration != null
    }
  }

  /**
   * Central factory for every feature in this object; the condition is stored unevaluated and runs
   * on each isAvailable call, so one feature value can be checked against many capability sets.
   */
  private fun feature(debugName: String, condition: ClientCapabilities.() -> Boolean): ClientFeature {
    return ClientFeatureImpl(debugName, condition)
  }

  /**
   * As a data class, its equality and hash code use both debugName and the condition lambda
   * instance; the toString override below replaces the generated one so that logs show only the
   * name.
   */
  private data class ClientFeatureImpl(
    val debugName: String,
    val condition: ClientCapabilities.() -> Boolean
  ) : ClientFeature {

    /**
     * Runs the stored predicate with capabilities as its receiver, which is how the lambdas above
     * reach textDocument, window and workspace without naming the object.
     */
    override fun isAvailable(capabilities: ClientCapabilities): Boolean {
      return condition(capabilities)
    }

    override fun toString(): String = "ClientFeature($debugName)"

  }
}
