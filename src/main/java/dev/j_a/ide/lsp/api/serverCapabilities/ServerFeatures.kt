/*
 * Defines named checks that ask a server's capability store whether a language server offers a
 * given LSP feature for an optional file and language id. Plain features wrap a boolean condition.
 * Value features wrap an extractor and count as available whenever it returns non-null, so one
 * lambda answers both questions. Most conditions take the registration options stored for one
 * request through `capabilities[...]`, narrow them with `findOptionsForFile`, then read flags from
 * what was found. The objects keep no state of their own, so every call is worked out again
 * against the store passed in.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingRegistrationOptions
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions

object ServerFeatures {
    /**
     * Wraps a boolean condition as a ServerFeature. The lambda is not run here; it runs on each
     * isAvailable call, with the file and language id passed through unchanged, both possibly
     * null.
     */
    private fun feature(debugName: String, isAvailableCondition: (ServerCapabilitiesStore, VirtualFile?, LspLanguageId?) -> Boolean): ServerFeature =
        ServerFeatureImpl(debugName, isAvailableCondition)

    /**
     * Wraps an extractor as a ServerFeatureWithValue, whose availability and value both come from
     * that one extractor.
     */
    private fun <T> featureWithResult(debugName: String, extractValue: (ServerCapabilitiesStore, VirtualFile?, LspLanguageId?) -> T?): ServerFeatureWithValue<T> =
        ServerFeatureWithValueImpl(debugName, extractValue)

    /**
     * As a data class, equality compares debugName and the lambda, and Kotlin lambdas compare by
     * identity, so two instances are equal only when they share the same lambda object.
     */
    private data class ServerFeatureImpl(
        val debugName: String,
        val isAvailableCondition: (ServerCapabilitiesStore, VirtualFile?, LspLanguageId?) -> Boolean
    ) : ServerFeature {
        override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: LspLanguageId?) =
            isAvailableCondition(capabilities, file, languageId)

        // Shows only debugName, so the condition lambda stays out of log output.
        override fun toString() = "ServerFeature($debugName)"
    }

    /**
     * No toString override here, so the generated data class toString prints the extractor lambda
     * along with debugName.
     */
    private data class ServerFeatureWithValueImpl<T>(
        val debugName: String,
        val extractValue: (ServerCapabilitiesStore, VirtualFile?, LspLanguageId?) -> T?
    ) : ServerFeatureWithValue<T> {
        /**
         * Runs the extractor and discards its result, so calling isAvailable and then getValue
         * runs the extractor twice.
         */
        override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: LspLanguageId?): Boolean =
            extractValue(capabilities, file, languageId) != null

        override fun getValue(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: LspLanguageId?): T? =
            extractValue(capabilities, file, languageId)
    }

    /**
     * Reads only the static textDocumentSync capability; the store's per-request registrations are
     * not consulted, unlike the TextSync features that follow.
     */
    private data class TextSyncServerFeature(val supported: TextDocumentSyncKind) : ServerFeature {
        override fun isAvailable(capabilities: ServerCapabilitiesStore, file: VirtualFile?, languageId: LspLanguageId?): Boolean {
            // The capability is an Either of a bare sync kind or a sync options object; get()
            // returns whichever side is set, and the safe call yields null when the server
            // declared no sync at all.
            val textDocumentSync = capabilities.staticCapabilities.textDocumentSync?.get()
            // Example: a bare Incremental makes IncrementalTextDocumentSync true and
            // FullTextDocumentSync false; an options object with change = Full makes only the Full
            // feature true; options whose change is unset make both false.
            return when (textDocumentSync) {
                is TextDocumentSyncKind -> textDocumentSync == supported
                is TextDocumentSyncOptions -> textDocumentSync.change == supported
                else -> false
            }
        }

        override fun toString() = "TextSyncServerFeature($supported)"
    }

    /**
     * Features for document lifecycle notifications. All except the two sync-kind features read
     * the options stored for the didOpen request, whose left side is a sync kind and whose right
     * side is a TextDocumentSyncOptions.
     */
    object TextSync {
        val IncrementalTextDocumentSync: ServerFeature = TextSyncServerFeature(TextDocumentSyncKind.Incremental)
        val FullTextDocumentSync: ServerFeature = TextSyncServerFeature(TextDocumentSyncKind.Full)

        val SendOpenClose: ServerFeature = feature("SendOpenClose") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextSync.didOpen].findOptionsForFile(file, languageId)
            when {
                options == null -> false
                // A bare sync kind implies open/close notifications unless it is None, so Full or
                // Incremental gives true.
                options.isLeft -> options.left != TextDocumentSyncKind.None
                // openClose is a nullable Boolean, so comparing with true maps an unset flag to
                // false.
                options.isRight -> options.right.openClose == true
                else -> false
            }
        }

        /**
         * willSave exists only in the options form, so a server that declares a bare sync kind
         * gets false.
         */
        val WillSaveDocument: ServerFeature = feature("WillSaveDocument") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextSync.didOpen].findOptionsForFile(file, languageId)
            options?.right?.willSave == true
        }

        val DidSave: ServerFeature = feature("DidSave") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextSync.didOpen].findOptionsForFile(file, languageId)
            // Any non-null save value counts, whichever side of its Either it holds.
            options?.right?.save != null
        }

        val DidSaveDocumentIncludeText: ServerFeature = feature("DidSaveDocumentIncludeText") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextSync.didOpen].findOptionsForFile(file, languageId)
            // includeText sits only in the right-hand SaveOptions side of save, so a save given as
            // a plain boolean gives false.
            options?.right?.save?.right?.includeText == true
        }

        val WillSaveWaitUntilTextDocument: ServerFeature = feature("WillSaveWaitUntilTextDocument") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextSync.didOpen].findOptionsForFile(file, languageId)
            // Same right-side-only rule as WillSaveDocument: a bare sync kind or an unset flag
            // gives false.
            options?.right?.willSaveWaitUntil == true
        }
    }

    /**
     * Features tied to single-document requests. Most just test that matching options exist; the
     * others read a flag or return the options themselves.
     */
    object TextDocument {
        /**
         * Returns the matched options so callers can read their fields; the feature is available
         * exactly when options are found.
         */
        val CodeAction: ServerFeatureWithValue<CodeActionRegistrationOptions?> = featureWithResult("CodeAction") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.codeAction].findOptionsForFile(file, languageId)
        }

        val CodeActionResolve = feature("CodeActionResolve") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.codeAction].findOptionsForFile(file, languageId)
            // Needs both a codeAction registration for the file and resolveProvider set to true; a
            // null flag counts as false.
            options?.resolveProvider == true
        }

        /**
         * Presence-only check: any matching codeLens options, whatever their content, make the
         * feature available. Many of the features below follow the same pattern.
         */
        val CodeLens = feature("CodeLens") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.codeLens].findOptionsForFile(file, languageId) != null
        }

        val Completion = feature("Completion") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.completion].findOptionsForFile(file, languageId) != null
        }

        val CompletionResolveItem = feature("CompletionResolveItem") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.completion].findOptionsForFile(file, languageId)
            options?.resolveProvider == true
        }

        /**
         * Keeps the first character of each trigger string, and getOrNull drops empty strings.
         * Example: [".", "::", ""] gives {'.', ':'}. An empty trigger list gives an empty set,
         * which is non-null, so the feature still counts as available.
         */
        val CompletionTriggerCharacters = featureWithResult("CompletionTriggerCharacters") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.completion].findOptionsForFile(file, languageId)
            options?.triggerCharacters?.mapNotNull { it.getOrNull(0) }?.toSet()
        }

        val DocumentHighlight = feature("DocumentHighlight") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.documentHighlight].findOptionsForFile(file, languageId) != null
        }

        val DocumentSymbol = feature("DocumentSymbol") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.documentSymbol].findOptionsForFile(file, languageId) != null
        }

        // ignore DocumentSymbolOptions

        val DocumentColor = feature("DocumentColor") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.documentColor].findOptionsForFile(file, languageId) != null
        }

        val DocumentLink = feature("DocumentLink") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.documentLink].findOptionsForFile(file, languageId) != null
        }

        /**
         * Uses findAllOptionsForFile, so the value holds every matching diagnostic registration
         * and not just one; availability follows only from that result being non-null.
         */
        val Diagnostic = featureWithResult("Diagnostic") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.diagnostic].findAllOptionsForFile(file, languageId)
        }

        val Folding = feature("Folding") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.foldingRange].findOptionsForFile(file, languageId) != null
        }

        val Formatting = feature("Formatting") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.formatting].findOptionsForFile(file, languageId) != null
        }

        val RangeFormatting = feature("RangeFormatting") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.rangeFormatting].findOptionsForFile(file, languageId) != null
        }

        /**
         * Returns the whole options object, so callers can read the trigger characters from it.
         */
        val OnTypeFormatting: ServerFeatureWithValue<DocumentOnTypeFormattingRegistrationOptions?> =
            featureWithResult("OnTypeFormatting") { capabilities, file, languageId ->
                capabilities[ServerRequests.TextDocument.onTypeFormatting].findOptionsForFile(file, languageId)
            }

        val Hover = feature("Hover") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.hover].findOptionsForFile(file, languageId) != null
        }

        // ignore HoverOptions

        val Implementation = feature("Implementation") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.implementation].findOptionsForFile(file, languageId) != null
        }

        val InlayHint = feature("InlayHint") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.inlayHint].findOptionsForFile(file, languageId) != null
        }

        /**
         * Needs an inlayHint registration for the file whose resolveProvider is exactly true.
         */
        val InlayHintResolve = feature("InlayHintResolve") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.inlayHint].findOptionsForFile(file, languageId)
            options?.resolveProvider == true
        }

        val References = feature("References") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.references].findOptionsForFile(file, languageId) != null
        }

        // ignore ReferenceOptions

        val SelectionRange = feature("SelectionRange") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.selectionRange].findOptionsForFile(file, languageId) != null
        }

        val SignatureHelp = feature("SignatureHelp") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.signatureHelp].findOptionsForFile(file, languageId) != null
        }

        // ignore SignatureHelpOptions

        val GoToDefinition = feature("GoToDefinition") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.definition].findOptionsForFile(file, languageId) != null
        }

        // ignore DefinitionOptions

        val GoToDeclaration = feature("GoToDeclaration") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.declaration].findOptionsForFile(file, languageId) != null
        }
        // ignore DeclarationOptions

        val TypeHierarchyPrepare = feature("TypeHierarchyPrepare") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.typeHierarchyPrepare].findOptionsForFile(file, languageId) != null
        }

        // ignore TypeHierarchyOptions

        val CallHierarchyPrepare = feature("CallHierarchyPrepare") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.callHierarchyPrepare].findOptionsForFile(file, languageId) != null
        }

        // ignore CallHierarchyOptions

        val SemanticTokens = feature("SemanticTokens") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.semanticTokens].findOptionsForFile(file, languageId) != null
        }

        /**
         * Available only when the matched options carry a legend; semanticTokens options without a
         * legend make this false even though SemanticTokens is true.
         */
        val SemanticTokensLegend: ServerFeatureWithValue<SemanticTokensLegend> = featureWithResult("SemanticTokensLegend") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.semanticTokens].findOptionsForFile(file, languageId)
            options?.legend
        }

        val SemanticTokensRange = feature("SemanticTokensRange") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.semanticTokens].findOptionsForFile(file, languageId)
            // range is an Either whose right side is an options object; any right value means
            // support, and a left boolean is used as is. Example: range = true or range = {} gives
            // true; range = false or no range gives false.
            options?.range?.let { it.isRight || it.left } == true
        }

        val SemanticTokensFull = feature("SemanticTokensFull") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.semanticTokens].findOptionsForFile(file, languageId)
            // Same rule as SemanticTokensRange, applied to the full field.
            options?.full?.let { it.isRight || it.left } == true
        }

        val SemanticTokensDelta = feature("SemanticTokensDelta") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.semanticTokens].findOptionsForFile(file, languageId)
            // delta exists only in the right-hand options form of full, so full = true as a plain
            // boolean gives false.
            options?.full?.right?.delta == true
        }

        // ignore SemanticTokensOptions

        val TypeDefinition = feature("TypeDefinition") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.typeDefinition].findOptionsForFile(file, languageId) != null
        }

        // ignore TypeDefinitionOptions

        val Rename = feature("Rename") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.rename].findOptionsForFile(file, languageId) != null
        }

        val PrepareRename = feature("PrepareRename") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.TextDocument.rename].findOptionsForFile(file, languageId)
            // Needs rename options for the file whose prepareProvider is exactly true; rename
            // options alone do not enable this.
            options?.prepareProvider == true
        }

        /**
         * Presence check on the options stored under the `linedEditingRange` request key.
         */
        val LinkedEditingRange = feature("LinkedEditingRange") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.linedEditingRange].findOptionsForFile(file, languageId) != null
        }

        // ignore LinkedEditingRangeOptions
    }

    /**
     * Features for workspace-wide requests and notifications; each still takes the file and
     * language id used for the options lookup.
     */
    object Workspace {
        /**
         * Reads the text-document diagnostic registrations and is true if any of them has
         * isWorkspaceDiagnostics set; a null result gives false.
         */
        val Diagnostic = feature("Diagnostic") { capabilities, file, languageId ->
            capabilities[ServerRequests.TextDocument.diagnostic].findAllOptionsForFile(file, languageId)?.any { it.isWorkspaceDiagnostics } == true
        }

        val ExecuteCommand = feature("ExecuteCommand") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.Workspace.executeCommand].findOptionsForFile(file, languageId)
            // Needs options with a non-null commands list; an empty list still counts as
            // available.
            options?.commands != null
        }

        /**
         * The value is the command list itself, so it is null exactly when ExecuteCommand is
         * false.
         */
        val ExecuteCommandSupportedNames = featureWithResult("ExecuteCommandSupportedNames") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.Workspace.executeCommand].findOptionsForFile(file, languageId)
            options?.commands
        }

        /**
         * The value is the watcher list from the matched options, or null when no options or
         * watchers are present.
         */
        val DidChangeWatchedFiles = featureWithResult("DidChangeWatchedFiles") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.Workspace.didChangeWatchedFiles].findOptionsForFile(file, languageId)
            options?.watchers
        }

        val WorkspaceFolders = feature("WorkspaceFolders") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.Workspace.workspaceFolders].findOptionsForFile(file, languageId)
            // Needs workspaceFolders options whose supported flag is exactly true.
            options?.supported == true
        }

        val DidChangeWorkspaceFolders = feature("DidChangeWorkspaceFolders") { capabilities, file, languageId ->
            val options = capabilities[ServerRequests.Workspace.workspaceFolders].findOptionsForFile(file, languageId)
            val didChangeOptions = capabilities[ServerRequests.Workspace.didChangeWorkspaceFolders].findOptionsForFile(file, languageId)
            // changeNotifications is an Either whose right side is a boolean; only right = true
            // counts here, so a value on the left side gives false from this check.
            val changeNotifications = options?.changeNotifications?.right == true
            // Either route is enough. Example: static changeNotifications = true with no
            // registration gives true, and a didChangeWorkspaceFolders registration gives true
            // even when changeNotifications is unset.
            changeNotifications || didChangeOptions != null
        }

        val WorkspaceSymbol = feature("WorkspaceSymbol") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.symbol].findOptionsForFile(file, languageId) != null
        }

        // ignore WorkspaceSymbolOptions

        val WillCreateFiles = featureWithResult("WillCreateFiles") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.willCreateFiles].findOptionsForFile(file, languageId)
        }

        /**
         * Like the other file-operation features, this returns the matched options so callers can
         * read them, and it is available exactly when options are found.
         */
        val DidCreateFiles = featureWithResult("DidCreateFiles") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.didCreateFiles].findOptionsForFile(file, languageId)
        }

        val WillDeleteFiles = featureWithResult("WillDeleteFiles") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.willDeleteFiles].findOptionsForFile(file, languageId)
        }

        val DidDeleteFiles = featureWithResult("DidDeleteFiles") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.didDeleteFiles].findOptionsForFile(file, languageId)
        }

        val WillRenameFiles = featureWithResult("WillRenameFiles") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.willRenameFiles].findOptionsForFile(file, languageId)
        }

        val DidRenameFiles = featureWithResult("DidRenameFiles") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.didRenameFiles].findOptionsForFile(file, languageId)
        }

        /**
         * Calls isNotEmpty on the whole didChangeConfiguration entry instead of narrowing by file,
         * so the file and language id do not affect the result.
         */
        val DidChangeConfiguration = feature("DidChangeConfiguration") { capabilities, file, languageId ->
            capabilities[ServerRequests.Workspace.didChangeConfiguration].isNotEmpty()
        }
    }
}
