/*
 * Defines a registry of the JSON-RPC methods a client sends to a language server, with one entry
 * per method. Each entry holds the method name, the parameter and response classes, the type of
 * its dynamic registration options, a progress flag, the name used for dynamic registration and a
 * way to read its static options from a capabilities object. Entries are declared as properties of
 * four nested objects, and every factory builds a ServerRequestImpl and appends it to one shared
 * list through add(). A nested object runs its initializer only when first touched, so the public
 * lookup functions call ensureAllRegistered first, which touches all four once. Static options are
 * later read per entry by getStaticServerCapabilities, through either a reflective getter or a
 * lambda.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.jvm.javaMethod
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CallHierarchyRegistrationOptions
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.CodeLensRegistrationOptions
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.ColorProviderOptions
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CompletionRegistrationOptions
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeclarationParams
import org.eclipse.lsp4j.DeclarationRegistrationOptions
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DefinitionRegistrationOptions
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentHighlightRegistrationOptions
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.DocumentLinkRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingRegistrationOptions
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingRegistrationOptions
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.DocumentSymbolRegistrationOptions
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.ExecuteCommandRegistrationOptions
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeProviderOptions
import org.eclipse.lsp4j.FoldingRangeRequestParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.ImplementationRegistrationOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.InlayHintRegistrationOptions
import org.eclipse.lsp4j.InlineValue
import org.eclipse.lsp4j.InlineValueParams
import org.eclipse.lsp4j.InlineValueRegistrationOptions
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRangeRegistrationOptions
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Moniker
import org.eclipse.lsp4j.MonikerParams
import org.eclipse.lsp4j.MonikerRegistrationOptions
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.ReferenceRegistrationOptions
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameOptions
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeOptions
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensRangeParams
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureHelpRegistrationOptions
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextDocumentChangeRegistrationOptions
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.TypeDefinitionRegistrationOptions
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchyRegistrationOptions
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.WorkspaceSymbolRegistrationOptions
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Contains all requests that can be sent **from the client towards the LSP server**.
 * For each request the associated static and dynamic server capabilities (if any) are referenced.
 */
object ServerRequests {
    /**
     * Shared by every factory through add(). It is a copy-on-write list, so lookups can iterate
     * while a nested object's initializer on another thread appends. It keeps insertion order and
     * keeps duplicates: nothing checks whether a method name or accessor is already present.
     */
    private val registered = CopyOnWriteArrayList<ServerRequestImpl<*, *, *>>()
    /**
     * Flips to true on the first call of ensureAllRegistered and never back, so the forced
     * initialization runs at most once.
     */
    private val initialized = AtomicBoolean(false)

    /** finds the [ServerRequest] that was registered with the specified static capabilities getter */
    fun findByStaticOptionsGetter(method: Method): ServerRequest<*>? {
        // Without this call, entries of a nested object nobody has touched yet would be missing,
        // and the lookup would return null for a getter that does have an entry.
        ensureAllRegistered()
        // Method equality compares the declaring class, name, parameter types and return type, so
        // ServerCapabilities::getHoverProvider.javaMethod matches only the hover entry. Entries
        // whose staticOptionsAccessor is null can never be found here, including the
        // file-operation entries that read options through a lambda.
        return registered.filter { it.staticOptionsAccessor == method }.let {
            when {
                // Zero matches: no registered entry reads its options through this getter.
                it.isEmpty() -> null
                // More than one match means two entries share a getter; in that case error throws
                // IllegalStateException rather than picking one.
                it.size == 1 -> it[0]
                else -> error("Found more than one match for method accessor $method: $it")
            }
        }
    }

    /** Returns all entries of [ServerRequests] that have been registered. */
    fun getAllRegistered(): List<ServerRequest<*>> {
        // The live shared list is returned, not a copy. Iterating it walks a snapshot, so an
        // iteration already in progress does not see entries added later by a nested object's
        // initializer.
        ensureAllRegistered()
        return registered
    }

    /**
     * Registers exactly like request does: the entry carries Any as its parameter and response
     * class and a null static accessor, so nothing in the entry itself marks it as a notification.
     */
    internal fun notification(method: String, showProgress: Boolean = false): ServerRequest<*> =
        this.request(method, showProgress)

    /**
     * Same as withParam; the response class recorded is Any.
     */
    internal inline fun <reified I> notificationWithParam(method: String, showProgress: Boolean = false): ServerRequestWithParameter<I, *> =
        this.withParam<I>(method, showProgress)

    /**
     * The dynamic options token captures Any and is only cast to TypeToken<D>, so D exists only at
     * compile time. Whatever D is, the entry's dynamicOptionsType resolves to Object's class and
     * its type arguments to null. The registration method equals the method name.
     */
    internal inline fun <reified I, D> notificationWithOptions(
        method: String,
        staticOptionsAccessor: Method?,
        showProgress: Boolean = false,
    ): ServerRequestWithParameter<I, D> =
        this.withResponseStaticOptionsTyped<I, Any, D, Any>(
            method,
            staticOptionsAccessor,
            showProgress,
            method,
            I::class.java,
            Any::class.java,
            object : TypeToken<Any>() {} as TypeToken<D>,
        )

    /**
     * Both the parameter and response classes become Any's Java class (Object), not null, because
     * withResponse passes them as reified types.
     */
    internal fun request(method: String, showProgress: Boolean = false): ServerRequest<*> =
        this.withResponse<Any, Any>(method, null, showProgress)

    /**
     * There is no static options accessor, so getStaticServerCapabilities on the result always
     * returns null. The parameter class is the reified I; for example,
     * withParam<DidCloseTextDocumentParams> records DidCloseTextDocumentParams.
     */
    internal inline fun <reified I> withParam(method: String, showProgress: Boolean = false): ServerRequestWithParameter<I, *> =
        this.withResponseOptionsTyped(
            method,
            null,
            showProgress,
            method,
            I::class.java,
            Any::class.java,
            object : TypeToken<Any>() {},
        )

    internal inline fun <reified I, reified O> withResponse(
        method: String,
        staticOptionsAccessor: Method?,
        showProgress: Boolean = false,
    ): ServerRequestWithResponse<I, O, *> =
        this.withResponseOptionsTyped(
            method,
            staticOptionsAccessor,
            showProgress,
            method,
            I::class.java,
            O::class.java,
            object : TypeToken<Any>() {},
        )


    // ----------------- implementation

    private inline fun <reified I, reified O, D> withResponseOptions(
        method: String,
        staticOptionsAccessor: Method?,
        showProgress: Boolean = false,
        registrationMethod: String? = method,
    ): ServerRequestWithResponse<I, O, D> {
        // An anonymous TypeToken subclass is how Gson captures a type at runtime. Here it captures
        // Any, not D, because a non-reified D cannot be captured; the cast at the call only
        // satisfies the compiler.
        val dynamicOptionsType = object : TypeToken<Any>() {}
        return withResponseOptionsTyped<I, O, D>(
            method,
            staticOptionsAccessor,
            showProgress,
            registrationMethod,
            I::class.java,
            O::class.java,
            dynamicOptionsType as TypeToken<D>,
        )
    }

    /**
     * Central factory that most entries go through: it builds the entry and registers it in one
     * step. A null registrationMethod falls back to method, so passing null explicitly is the same
     * as leaving the default.
     */
    private fun <I, O, D> withResponseOptionsTyped(
        method: String,
        staticOptionsAccessor: Method?,
        showProgress: Boolean = false,
        registrationMethod: String? = method,
        typeI: Class<I>,
        typeO: Class<O>,
        dynamicOptionsType: TypeToken<D>?,
    ): ServerRequestWithResponse<I, O, D> {
        // Arguments are positional and must stay in the constructor's order: method,
        // parameterType, responseType, dynamicOptionsTypeToken, showProgress, registrationMethod,
        // staticOptionsAccessor. customizedOptionsAccessor keeps its null default.
        return ServerRequestImpl(
            method,
            typeI,
            typeO,
            dynamicOptionsType,
            showProgress,
            registrationMethod ?: method,
            staticOptionsAccessor,
        ).add()
    }

    private inline fun <reified I, reified O, D, S> withResponseStaticOptions(
        method: String,
        staticOptionsAccessor: Method?,
        showProgress: Boolean = false,
        registrationMethod: String? = method,
    ): ServerRequestWithResponse<I, O, D> = withResponseStaticOptionsTyped<I, O, D, S>(
        method,
        staticOptionsAccessor,
        showProgress,
        registrationMethod,
        I::class.java,
        O::class.java,
        object : TypeToken<Any>() {} as TypeToken<D>,
    )

    /**
     * Builds the same entry that withResponseOptionsTyped would build from the same arguments. The
     * extra type parameter S does not reach the entry, so the Any that callers pass for it changes
     * nothing at runtime.
     */
    private fun <I, O, D, S> withResponseStaticOptionsTyped(
        method: String,
        staticOptionsAccessor: Method?,
        showProgress: Boolean = false,
        registrationMethod: String? = method,
        typeI: Class<I>,
        typeO: Class<O>,
        dynamicOptionsType: TypeToken<D>?,
    ): ServerRequestWithResponse<I, O, D> {
        // The trailing two arguments are named, so they bind to registrationMethod and
        // staticOptionsAccessor by name rather than by position.
        return ServerRequestImpl(
            method,
            typeI,
            typeO,
            dynamicOptionsType,
            showProgress,
            registrationMethod = registrationMethod ?: method,
            staticOptionsAccessor = staticOptionsAccessor,
        ).add()
    }

    /**
     * Variant for options that no single getter returns. The lambda receives the capabilities
     * object, and getStaticServerCapabilities returns its result before any reflective lookup.
     * noinline is required because the lambda is stored in the entry rather than called during
     * inlining.
     */
    private inline fun <reified I, reified O, D> withResponseStaticOptionsCustomized(
        method: String,
        showProgress: Boolean = false,
        registrationMethod: String? = method,
        noinline customOptionsProvider: (Any) -> D?,
    ): ServerRequestWithResponse<I, O, D> {
        val dynamicOptionsType = object : TypeToken<Any>() {}
        return ServerRequestImpl<I, O, D>(
            method,
            parameterType = I::class.java,
            responseType = O::class.java,
            dynamicOptionsTypeToken = dynamicOptionsType as TypeToken<D>,
            showProgress = showProgress,
            registrationMethod = registrationMethod ?: method,
            staticOptionsAccessor = null,
            customizedOptionsAccessor = customOptionsProvider,
        ).add()
    }

    /**
     * Every factory ends with this call, so constructing an entry through them also registers it.
     * An entry built without add() would be invisible to both lookup functions.
     */
    private fun <I, O, D> ServerRequestImpl<I, O, D>.add(): ServerRequestWithResponse<I, O, D> {
        // Appends even if an equal entry already exists. Calling a factory twice for the same
        // getter would later make findByStaticOptionsGetter throw.
        registered += this
        return this
    }

    /**
     * Synchronized on the ServerRequests object, so a second caller waits until the first has
     * finished touching the nested objects. With compareAndSet alone, the second caller could
     * return before those initializers completed and read a partial list.
     */
    @Synchronized
    private fun ensureAllRegistered() {
        // Only the first call swaps false to true. A nested object already initialized elsewhere
        // is not run again, so its entries are never added twice; the list order then follows
        // whichever object was touched first.
        if (initialized.compareAndSet(false, true)) {
            // reading one member of each nested object runs its initializer, which registers all of its requests
            Lifecycle.initialize
            TextSync.didOpen
            Workspace.diagnostic
            // A nested object missing from this list would register its entries only when some
            // other code first reads one of its members.
            TextDocument.documentColor
        }
    }

    object Lifecycle {
        /**
         * The only entry here created with showProgress set to true. No getter is given, so its
         * static options are always null.
         */
        val initialize: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "initialize",
            null,
            showProgress = true,
            typeI = InitializeParams::class.java,
            typeO = InitializeResult::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )
        val shutdown: ServerRequest<*> = request("shutdown")
        val exit: ServerRequest<*> = notification("exit")
    }

    /**
     * Requests about a single text document, plus the resolve and follow-up requests that depend
     * on them. Entries that name a ServerCapabilities getter can be found by
     * findByStaticOptionsGetter; those passing null can't be found that way and always report null
     * static options.
     */
    object TextDocument {
        /**
         * Pattern shared by most entries below. Class literals cannot carry type arguments, so the
         * response class is the raw Either class cast to the generic type, and the generic detail
         * is lost at runtime. The TypeToken subclass, in contrast, records
         * ImplementationRegistrationOptions as the dynamic options class. Static options are read
         * by invoking getImplementationProvider on the capabilities object.
         */
        val implementation =
            withResponseStaticOptionsTyped<
                ImplementationParams,
                Either<List<Location>, List<LocationLink>>,
                ImplementationRegistrationOptions,
                Any,
                >(
                "textDocument/implementation",
                ServerCapabilities::getImplementationProvider.javaMethod,
                typeI = ImplementationParams::class.java,
                typeO = Either::class.java as Class<Either<List<Location>, List<LocationLink>>>,
                dynamicOptionsType = object : TypeToken<ImplementationRegistrationOptions>() {},
            )

        val typeDefinition = withResponseStaticOptionsTyped<
            TypeDefinitionParams,
            Either<List<Location>, List<LocationLink>>,
            TypeDefinitionRegistrationOptions,
            Any,
            >(
            "textDocument/typeDefinition",
            ServerCapabilities::getTypeDefinitionProvider.javaMethod,
            typeI = TypeDefinitionParams::class.java,
            typeO = Either::class.java as Class<Either<List<Location>, List<LocationLink>>>,
            dynamicOptionsType = object : TypeToken<TypeDefinitionRegistrationOptions>() {},
        )

        /**
         * Uses withResponseOptionsTyped with three type arguments, which gives the same entry as
         * the four-argument static variant would for the same arguments. D is
         * ColorProviderOptions, so dynamicOptionsType resolves to that class.
         */
        val documentColor =
            withResponseOptionsTyped<DocumentColorParams, List<ColorInformation>, ColorProviderOptions>(
                "textDocument/documentColor",
                ServerCapabilities::getColorProvider.javaMethod,
                typeI = DocumentColorParams::class.java,
                typeO = List::class.java as Class<List<ColorInformation>>,
                dynamicOptionsType = object : TypeToken<ColorProviderOptions>() {},
            )
        /**
         * Has neither a getter nor a lambda, so its static options are always null and it cannot
         * be found by getter.
         */
        val colorPresentation: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "textDocument/colorPresentation",
            null,
            typeI = ColorPresentationParams::class.java,
            typeO = List::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )
        val foldingRange = withResponseOptionsTyped<
            FoldingRangeRequestParams,
            List<FoldingRange>,
            FoldingRangeProviderOptions,
            >(
            "textDocument/foldingRange",
            ServerCapabilities::getFoldingRangeProvider.javaMethod,
            typeI = FoldingRangeRequestParams::class.java,
            typeO = List::class.java as Class<List<FoldingRange>>,
            dynamicOptionsType = object : TypeToken<FoldingRangeProviderOptions>() {},
        )

        val declaration = withResponseStaticOptionsTyped<
            DeclarationParams,
            Either<List<Location>, List<LocationLink>>,
            DeclarationRegistrationOptions,
            Any,
            >(
            "textDocument/declaration",
            ServerCapabilities::getDeclarationProvider.javaMethod,
            typeI = DeclarationParams::class.java,
            typeO = Either::class.java as Class<Either<List<Location>, List<LocationLink>>>,
            dynamicOptionsType = object : TypeToken<DeclarationRegistrationOptions>() {},
        )
        val selectionRange =
            withResponseStaticOptionsTyped<
                SelectionRangeParams,
                List<SelectionRange>,
                SelectionRangeOptions,
                Any,
                >(
                "textDocument/selectionRange",
                ServerCapabilities::getSelectionRangeProvider.javaMethod,
                typeI = SelectionRangeParams::class.java,
                typeO = List::class.java as Class<List<SelectionRange>>,
                dynamicOptionsType = object : TypeToken<SelectionRangeOptions>() {},
            )
        val callHierarchyPrepare = withResponseStaticOptionsTyped<
            CallHierarchyPrepareParams,
            List<CallHierarchyItem>,
            CallHierarchyRegistrationOptions,
            Any,
            >(
            "textDocument/prepareCallHierarchy",
            ServerCapabilities::getCallHierarchyProvider.javaMethod,
            typeI = CallHierarchyPrepareParams::class.java,
            typeO = List::class.java as Class<List<CallHierarchyItem>>,
            dynamicOptionsType = object : TypeToken<CallHierarchyRegistrationOptions>() {},
        )
        val callHierarchyIncomingCalls: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "callHierarchy/incomingCalls",
            null,
            typeI = CallHierarchyIncomingCallsParams::class.java,
            typeO = List::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )
        val callHierarchyOutgoingCalls: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "callHierarchy/outgoingCalls",
            null,
            typeI = CallHierarchyOutgoingCallsParams::class.java,
            typeO = List::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )

        /**
         * registrationMethod holds textDocument/semanticTokens while method holds
         * textDocument/semanticTokens/full. Code keyed on registrationMethod and code keyed on
         * method therefore see different strings for this one entry.
         */
        val semanticTokens = withResponseOptionsTyped<
            SemanticTokensParams,
            SemanticTokens,
            SemanticTokensWithRegistrationOptions,
            >(
            "textDocument/semanticTokens/full",
            ServerCapabilities::getSemanticTokensProvider.javaMethod,
            typeI = SemanticTokensParams::class.java,
            typeO = SemanticTokens::class.java,
            dynamicOptionsType = object : TypeToken<SemanticTokensWithRegistrationOptions>() {},
            registrationMethod = "textDocument/semanticTokens",
        )
        /**
         * registrationMethod is set to the same string the default would give, so the delta and
         * range entries each keep their own registration name, unlike the full-document entry
         * above.
         */
        val semanticTokensDelta: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "textDocument/semanticTokens/full/delta",
            null,
            typeI = SemanticTokensDeltaParams::class.java,
            typeO = SemanticTokensDelta::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
            registrationMethod = "textDocument/semanticTokens/full/delta"
        )
        val semanticTokensRange: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "textDocument/semanticTokens/range",
            null,
            typeI = SemanticTokensRangeParams::class.java,
            typeO = SemanticTokens::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
            registrationMethod = "textDocument/semanticTokens/range"
        )

        val linedEditingRange =
            withResponseStaticOptionsTyped<
                LinkedEditingRangeParams,
                LinkedEditingRanges,
                LinkedEditingRangeRegistrationOptions,
                Any,
                >(
                "textDocument/linkedEditingRange",
                ServerCapabilities::getLinkedEditingRangeProvider.javaMethod,
                typeI = LinkedEditingRangeParams::class.java,
                typeO = LinkedEditingRanges::class.java,
                dynamicOptionsType = object : TypeToken<LinkedEditingRangeRegistrationOptions>() {},
            )
        val moniker = withResponseStaticOptionsTyped<
            MonikerParams,
            List<Moniker>,
            MonikerRegistrationOptions,
            Any,
            >(
            "textDocument/moniker",
            ServerCapabilities::getMonikerProvider.javaMethod,
            typeI = MonikerParams::class.java,
            typeO = List::class.java as Class<List<Moniker>>,
            dynamicOptionsType = object : TypeToken<MonikerRegistrationOptions>() {},
        )
        val typeHierarchyPrepare =
            withResponseStaticOptionsTyped<
                TypeHierarchyPrepareParams,
                List<TypeHierarchyItem>,
                TypeHierarchyRegistrationOptions,
                Any,
                >(
                "textDocument/prepareTypeHierarchy",
                ServerCapabilities::getTypeHierarchyProvider.javaMethod,
                typeI = TypeHierarchyPrepareParams::class.java,
                typeO = List::class.java as Class<List<TypeHierarchyItem>>,
                dynamicOptionsType = object : TypeToken<TypeHierarchyRegistrationOptions>() {},
            )
        val typeHierarchySupertypes: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "typeHierarchy/supertypes",
            null,
            typeI = TypeHierarchySupertypesParams::class.java,
            typeO = List::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )
        val typeHierarchySubtypes: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "typeHierarchy/subtypes",
            null,
            typeI = TypeHierarchySubtypesParams::class.java,
            typeO = List::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {}
        )
        val inlineValue = withResponseOptionsTyped<
            InlineValueParams,
            List<InlineValue>,
            InlineValueRegistrationOptions,
            >(
            "textDocument/inlineValue",
            ServerCapabilities::getInlineValueProvider.javaMethod,
            typeI = InlineValueParams::class.java,
            typeO = List::class.java as Class<List<InlineValue>>,
            dynamicOptionsType = object : TypeToken<InlineValueRegistrationOptions>() {},
        )

        val inlayHint =
            withResponseOptionsTyped<
                InlayHintParams,
                List<InlayHint>,
                InlayHintRegistrationOptions,
                >(
                "textDocument/inlayHint",
                ServerCapabilities::getInlayHintProvider.javaMethod,
                typeI = InlayHintParams::class.java,
                typeO = List::class.java as Class<List<InlayHint>>,
                dynamicOptionsType = object : TypeToken<InlayHintRegistrationOptions>() {},
            )
        val inlineHintResolve: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "inlayHint/resolve",
            null,
            typeI = InlayHint::class.java,
            typeO = InlayHint::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )

        /**
         * Reads the getDiagnosticProvider getter. workspace/diagnostic further down has no getter,
         * so looking up this getter finds only this entry.
         */
        val diagnostic =
            withResponseOptionsTyped<
                DocumentDiagnosticParams,
                DocumentDiagnosticReport,
                DiagnosticRegistrationOptions,
                >(
                "textDocument/diagnostic",
                ServerCapabilities::getDiagnosticProvider.javaMethod,
                typeI = DocumentDiagnosticParams::class.java,
                typeO = DocumentDiagnosticReport::class.java,
                dynamicOptionsType = object : TypeToken<DiagnosticRegistrationOptions>() {},
            )

        val completion =
            withResponseStaticOptionsTyped<
                CompletionParams,
                Either<List<CompletionItem>, CompletionList>,
                CompletionRegistrationOptions,
                Any,
                >(
                "textDocument/completion",
                ServerCapabilities::getCompletionProvider.javaMethod,
                typeI = CompletionParams::class.java,
                typeO = Either::class.java as Class<Either<List<CompletionItem>, CompletionList>>,
                dynamicOptionsType = object : TypeToken<CompletionRegistrationOptions>() {},
            )
        /**
         * Parameter and response class are both CompletionItem: the request sends an item and
         * receives the same type back. The other resolve entries below follow the same shape.
         */
        val completionItemResolve: ServerRequestWithResponse<*, *, *> =
            withResponseOptionsTyped(
                "completionItem/resolve",
                null,
                typeI = CompletionItem::class.java,
                typeO = CompletionItem::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        val hover =
            withResponseStaticOptionsTyped<
                HoverParams,
                Hover,
                HoverRegistrationOptions,
                Any,
                >(
                "textDocument/hover",
                ServerCapabilities::getHoverProvider.javaMethod,
                typeI = HoverParams::class.java,
                typeO = Hover::class.java,
                dynamicOptionsType = object : TypeToken<HoverRegistrationOptions>() {},
            )
        val signatureHelp =
            withResponseStaticOptionsTyped<
                SignatureHelpParams,
                SignatureHelp,
                SignatureHelpRegistrationOptions,
                Any,
                >(
                "textDocument/signatureHelp",
                ServerCapabilities::getSignatureHelpProvider.javaMethod,
                typeI = SignatureHelpParams::class.java,
                typeO = SignatureHelp::class.java,
                dynamicOptionsType = object : TypeToken<SignatureHelpRegistrationOptions>() {},
            )

        val definition =
            withResponseStaticOptionsTyped<
                DefinitionParams,
                Either<List<Location>, List<LocationLink>>,
                DefinitionRegistrationOptions,
                Any,
                >(
                "textDocument/definition",
                ServerCapabilities::getDefinitionProvider.javaMethod,
                typeI = DefinitionParams::class.java,
                typeO = Either::class.java as Class<Either<List<Location>, List<LocationLink>>>,
                dynamicOptionsType = object : TypeToken<DefinitionRegistrationOptions>() {},
            )
        val references =
            withResponseStaticOptionsTyped<
                ReferenceParams,
                List<Location>,
                ReferenceRegistrationOptions,
                Any,
                >(
                "textDocument/references",
                ServerCapabilities::getReferencesProvider.javaMethod,
                typeI = ReferenceParams::class.java,
                typeO = List::class.java as Class<List<Location>>,
                dynamicOptionsType = object : TypeToken<ReferenceRegistrationOptions>() {},
            )
        val documentHighlight =
            withResponseStaticOptionsTyped<
                DocumentHighlightParams,
                List<DocumentHighlight>,
                DocumentHighlightRegistrationOptions,
                Any,
                >(
                "textDocument/documentHighlight",
                ServerCapabilities::getDocumentHighlightProvider.javaMethod,
                typeI = DocumentHighlightParams::class.java,
                typeO = List::class.java as Class<List<DocumentHighlight>>,
                dynamicOptionsType = object : TypeToken<DocumentHighlightRegistrationOptions>() {},
            )
        val documentSymbol =
            withResponseStaticOptionsTyped<
                DocumentSymbolParams,
                List<Either<SymbolInformation, DocumentSymbol>>,
                DocumentSymbolRegistrationOptions,
                Any,
                >(
                "textDocument/documentSymbol",
                ServerCapabilities::getDocumentSymbolProvider.javaMethod,
                typeI = DocumentSymbolParams::class.java,
                typeO = List::class.java as Class<List<Either<SymbolInformation, DocumentSymbol>>>,
                dynamicOptionsType = object : TypeToken<DocumentSymbolRegistrationOptions>() {},
            )
        val codeAction =
            withResponseOptionsTyped<
                CodeActionParams,
                List<Either<Command, CodeAction>>,
                CodeActionRegistrationOptions,
                >(
                "textDocument/codeAction",
                ServerCapabilities::getCodeActionProvider.javaMethod,
                typeI = CodeActionParams::class.java,
                typeO = List::class.java as Class<List<Either<Command, CodeAction>>>,
                dynamicOptionsType = object : TypeToken<CodeActionRegistrationOptions>() {},
            )
        val codeActionResolve: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "codeAction/resolve",
            null,
            typeI = CodeAction::class.java,
            typeO = CodeAction::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {},
        )
        val codeLens =
            withResponseStaticOptionsTyped<
                CodeLensParams,
                List<CodeLens>,
                CodeLensRegistrationOptions,
                Any,
                >(
                "textDocument/codeLens",
                ServerCapabilities::getCodeLensProvider.javaMethod,
                typeI = CodeLensParams::class.java,
                typeO = List::class.java as Class<List<CodeLens>>,
                dynamicOptionsType = object : TypeToken<CodeLensRegistrationOptions>() {},
            )
        val codeLensResolve: ServerRequestWithResponse<*, *, *> =
            withResponseOptionsTyped(
                "codeLens/resolve",
                null,
                typeI = CodeLens::class.java,
                typeO = CodeLens::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )
        val documentLink =
            withResponseStaticOptionsTyped<
                DocumentLinkParams,
                List<DocumentLink>,
                DocumentLinkRegistrationOptions,
                Any,
                >(
                "textDocument/documentLink",
                ServerCapabilities::getDocumentLinkProvider.javaMethod,
                typeI = DocumentLinkParams::class.java,
                typeO = List::class.java as Class<List<DocumentLink>>,
                dynamicOptionsType = object : TypeToken<DocumentLinkRegistrationOptions>() {},
            )
        val documentLinkResolve: ServerRequestWithResponse<*, *, *> =
            withResponseOptionsTyped(
                "documentLink/resolve",
                null,
                typeI = DocumentLink::class.java,
                typeO = DocumentLink::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        val formatting =
            withResponseStaticOptionsTyped<
                DocumentFormattingParams,
                List<TextEdit>,
                DocumentRangeFormattingRegistrationOptions,
                Any,
                >(
                "textDocument/formatting",
                ServerCapabilities::getDocumentFormattingProvider.javaMethod,
                typeI = DocumentFormattingParams::class.java,
                typeO = List::class.java as Class<List<TextEdit>>,
                dynamicOptionsType = object : TypeToken<DocumentRangeFormattingRegistrationOptions>() {},
            )
        val rangeFormatting =
            withResponseStaticOptionsTyped<
                DocumentRangeFormattingParams,
                List<TextEdit>,
                DocumentRangeFormattingRegistrationOptions,
                Any,
                >(
                "textDocument/rangeFormatting",
                ServerCapabilities::getDocumentRangeFormattingProvider.javaMethod,
                typeI = DocumentRangeFormattingParams::class.java,
                typeO = List::class.java as Class<List<TextEdit>>,
                dynamicOptionsType = object : TypeToken<DocumentRangeFormattingRegistrationOptions>() {},
            )
        val onTypeFormatting =
            withResponseOptionsTyped<
                DocumentOnTypeFormattingParams,
                List<TextEdit>,
                DocumentOnTypeFormattingRegistrationOptions,
                >(
                "textDocument/onTypeFormatting",
                ServerCapabilities::getDocumentOnTypeFormattingProvider.javaMethod,
                typeI = DocumentOnTypeFormattingParams::class.java,
                typeO = List::class.java as Class<List<TextEdit>>,
                dynamicOptionsType = object : TypeToken<DocumentOnTypeFormattingRegistrationOptions>() {},
            )
        /**
         * Reads getRenameProvider and records RenameOptions as its dynamic options class; the
         * prepareRename entry below reads nothing.
         */
        val rename =
            withResponseOptionsTyped<
                RenameParams,
                WorkspaceEdit,
                RenameOptions,
                >(
                "textDocument/rename",
                ServerCapabilities::getRenameProvider.javaMethod,
                typeI = RenameParams::class.java,
                typeO = WorkspaceEdit::class.java,
                dynamicOptionsType = object : TypeToken<RenameOptions>() {},
            )
        /**
         * The response class is the raw Either3 class, so the entry does not say which of its
         * three alternatives arrives.
         */
        val renamePrepare: ServerRequestWithResponse<*, *, *> = withResponseOptionsTyped(
            "textDocument/prepareRename",
            null,
            typeI = PrepareRenameParams::class.java,
            typeO = Either3::class.java,
            dynamicOptionsType = object : TypeToken<Any>() {}
        )
    }

    /**
     * Document synchronization notifications plus the willSaveWaitUntil request. Only didOpen
     * carries the getTextDocumentSync getter, so looking up that getter yields didOpen and none of
     * the others.
     */
    object TextSync {
        /**
         * The only token in the registry with type arguments. dynamicOptionsType resolves to
         * Either and dynamicOptionsTypeArguments to [TextDocumentSyncKind,
         * TextDocumentSyncOptions]; every other token here is unparameterized and yields null
         * arguments.
         */
        val didOpen: ServerRequestWithParameter<DidOpenTextDocumentParams, Either<TextDocumentSyncKind, TextDocumentSyncOptions>> =
            withResponseStaticOptionsTyped<
                DidOpenTextDocumentParams,
                Any,
                Either<TextDocumentSyncKind, TextDocumentSyncOptions>,
                Any,
                >(
                "textDocument/didOpen",
                ServerCapabilities::getTextDocumentSync.javaMethod,
                typeI = DidOpenTextDocumentParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<Either<TextDocumentSyncKind, TextDocumentSyncOptions>>() {},
            )

        val didClose: ServerRequestWithParameter<*, *> =
            withResponseOptionsTyped(
                "textDocument/didClose",
                null,
                typeI = DidCloseTextDocumentParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        /**
         * Arguments are positional: showProgress is false and registrationMethod is null, which
         * the factory turns back into textDocument/didChange. There is no static getter, but
         * TextDocumentChangeRegistrationOptions is kept as the dynamic options class.
         */
        val didChange: ServerRequestWithParameter<DidChangeTextDocumentParams, TextDocumentChangeRegistrationOptions> =
            withResponseStaticOptionsTyped<
                DidChangeTextDocumentParams,
                Any,
                TextDocumentChangeRegistrationOptions,
                Any,
                >(
                "textDocument/didChange",
                null,
                false,
                null,
                DidChangeTextDocumentParams::class.java,
                Any::class.java,
                object : TypeToken<TextDocumentChangeRegistrationOptions>() {},
            )

        val willSave: ServerRequestWithParameter<*, *> =
            withResponseOptionsTyped(
                "textDocument/willSave",
                null,
                typeI = WillSaveTextDocumentParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )
        /**
         * The one TextSync entry that records a reply class, List; its neighbours record Any.
         */
        val willSaveWaitUntil: ServerRequestWithResponse<*, *, *> =
            withResponseOptionsTyped(
                "textDocument/willSaveWaitUntil",
                null,
                typeI = WillSaveTextDocumentParams::class.java,
                typeO = List::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        val didSave: ServerRequestWithParameter<*, *> =
            withResponseOptionsTyped(
                "textDocument/didSave",
                null,
                typeI = DidSaveTextDocumentParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )
    }

    /**
     * Workspace-level notifications and requests. Some entries read options from a
     * WorkspaceServerCapabilities object rather than from ServerCapabilities, so callers must pass
     * the matching object to getStaticServerCapabilities.
     */
    object Workspace {
        val didChangeConfiguration: ServerRequest<*> =
            notification("workspace/didChangeConfiguration")

        val didChangeWatchedFiles: ServerRequestWithParameter<DidChangeWatchedFilesParams, DidChangeWatchedFilesRegistrationOptions> =
            withResponseStaticOptionsTyped<
                DidChangeWatchedFilesParams,
                Any,
                DidChangeWatchedFilesRegistrationOptions,
                Any,
                >(
                "workspace/didChangeWatchedFiles",
                null,
                typeI = DidChangeWatchedFilesParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<DidChangeWatchedFilesRegistrationOptions>() {},
            )

        /**
         * The getter belongs to WorkspaceServerCapabilities. Given a ServerCapabilities instead,
         * Method.invoke throws IllegalArgumentException, which getStaticServerCapabilities catches
         * and turns into null. The parameter class is Unit's Java class.
         */
        val workspaceFolders = withResponseStaticOptionsTyped<
            Unit,
            List<WorkspaceFolder>,
            WorkspaceFoldersOptions,
            Any,
            >(
            "workspace/workspaceFolders",
            WorkspaceServerCapabilities::getWorkspaceFolders.javaMethod,
            typeI = Unit::class.java,
            typeO = List::class.java as Class<List<WorkspaceFolder>>,
            dynamicOptionsType = object : TypeToken<WorkspaceFoldersOptions>() {},
        )
        /**
         * With Any for every type argument and an Any token, dynamicOptionsType is Object and
         * there is no getter to read.
         */
        val didChangeWorkspaceFolders: ServerRequestWithParameter<DidChangeWorkspaceFoldersParams, Any> =
            withResponseStaticOptionsTyped<
                DidChangeWorkspaceFoldersParams,
                Any,
                Any,
                Any,
                >(
                "workspace/didChangeWorkspaceFolders",
                null,
                typeI = DidChangeWorkspaceFoldersParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        /**
         * Built directly instead of through a factory, so add() must be called here to register
         * it. The lambda reads fileOperations.willCreate. It returns null when the argument is not
         * a WorkspaceServerCapabilities or fileOperations is unset; getStaticServerCapabilities
         * then falls through to the null static accessor and returns null.
         */
        val willCreateFiles = ServerRequestImpl(
            "workspace/willCreateFiles",
            CreateFilesParams::class.java,
            WorkspaceEdit::class.java,
            object : TypeToken<FileOperationOptions>() {},
            customizedOptionsAccessor = { (it as? WorkspaceServerCapabilities)?.fileOperations?.willCreate },
        ).add()
        /**
         * Same shape as willCreateFiles. The six file-operation entries differ only in method,
         * parameter class and the fileOperations field their lambda reads.
         */
        val didCreateFiles = ServerRequestImpl(
            "workspace/didCreateFiles",
            CreateFilesParams::class.java,
            WorkspaceEdit::class.java,
            object : TypeToken<FileOperationOptions>() {},
            customizedOptionsAccessor = { (it as? WorkspaceServerCapabilities)?.fileOperations?.didCreate },
        ).add()
        val willRenameFiles = ServerRequestImpl(
            "workspace/willRenameFiles",
            RenameFilesParams::class.java,
            WorkspaceEdit::class.java,
            object : TypeToken<FileOperationOptions>() {},
            customizedOptionsAccessor = { (it as? WorkspaceServerCapabilities)?.fileOperations?.willRename },
        ).add()
        val didRenameFiles = ServerRequestImpl(
            "workspace/didRenameFiles",
            RenameFilesParams::class.java,
            WorkspaceEdit::class.java,
            object : TypeToken<FileOperationOptions>() {},
            customizedOptionsAccessor = { (it as? WorkspaceServerCapabilities)?.fileOperations?.didRename },
        ).add()
        val willDeleteFiles = ServerRequestImpl(
            "workspace/willDeleteFiles",
            DeleteFilesParams::class.java,
            WorkspaceEdit::class.java,
            object : TypeToken<FileOperationOptions>() {},
            customizedOptionsAccessor = { (it as? WorkspaceServerCapabilities)?.fileOperations?.willDelete },
        ).add()
        val didDeleteFiles = ServerRequestImpl(
            "workspace/didDeleteFiles",
            DeleteFilesParams::class.java,
            WorkspaceEdit::class.java,
            object : TypeToken<FileOperationOptions>() {},
            customizedOptionsAccessor = { (it as? WorkspaceServerCapabilities)?.fileOperations?.didDelete },
        ).add()

        val diagnostic: ServerRequestWithResponse<*, *, *> =
            withResponseOptionsTyped(
                "workspace/diagnostic",
                null,
                typeI = WorkspaceDiagnosticParams::class.java,
                typeO = WorkspaceDiagnosticReport::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        /**
         * The getter is on ServerCapabilities, unlike workspaceFolders above, so this entry
         * expects the top-level capabilities object.
         */
        val symbol = withResponseStaticOptionsTyped<
            WorkspaceSymbolParams,
            Either<List<SymbolInformation>, List<WorkspaceSymbol>>,
            WorkspaceSymbolRegistrationOptions,
            Any,
            >(
            "workspace/symbol",
            ServerCapabilities::getWorkspaceSymbolProvider.javaMethod,
            typeI = WorkspaceSymbolParams::class.java,
            typeO = Either::class.java as Class<Either<List<SymbolInformation>, List<WorkspaceSymbol>>>,
            dynamicOptionsType = object : TypeToken<WorkspaceSymbolRegistrationOptions>() {},
        )
        val symbolResolve: ServerRequestWithResponse<*, *, *> =
            withResponseOptionsTyped(
                "workspaceSymbol/resolve",
                null,
                typeI = WorkspaceSymbol::class.java,
                typeO = WorkspaceSymbol::class.java,
                dynamicOptionsType = object : TypeToken<Any>() {},
            )

        /**
         * The response class is Any, so the entry records no particular result type for an
         * executed command.
         */
        val executeCommand =
            withResponseStaticOptionsTyped<
                ExecuteCommandParams,
                Any,
                ExecuteCommandRegistrationOptions,
                Any,
                >(
                "workspace/executeCommand",
                ServerCapabilities::getExecuteCommandProvider.javaMethod,
                typeI = ExecuteCommandParams::class.java,
                typeO = Any::class.java,
                dynamicOptionsType = object : TypeToken<ExecuteCommandRegistrationOptions>() {},
            )

        // refresh methods
        val semanticTokensRefresh: ServerRequest<*> = request("workspace/semanticTokens/refresh")
        /**
         * Built with request, so each refresh entry has Object as its parameter and response class
         * and reports no static options.
         */
        val codeLensRefresh: ServerRequest<*> = request("workspace/codeLens/refresh")
        val inlayHintRefresh: ServerRequest<*> = request("workspace/inlayHint/refresh")
        val inlineValueRefresh: ServerRequest<*> = request("workspace/inlineValue/refresh")
        val diagnosticRefresh: ServerRequest<*> = request("workspace/diagnostic/refresh")
    }

    /**
     * One registry entry. As a data class, its equals and hashCode cover every constructor
     * property, including the token and the lambda; toString is overridden below to print only the
     * method. The two accessors are alternatives that getStaticServerCapabilities reads in a fixed
     * order.
     */
    private data class ServerRequestImpl<I, O, D>(
        override val method: String,
        override val parameterType: Class<I>? = null,
        override val responseType: Class<O>? = null,
        private val dynamicOptionsTypeToken: TypeToken<D>? = null,
        override val showProgress: Boolean = false,
        override val registrationMethod: String = method,
        val staticOptionsAccessor: Method? = null,
        val customizedOptionsAccessor: ((Any) -> Any?)? = null,
    ) : ServerRequestWithResponse<I, O, D> {

        /**
         * Computed on first read and then cached. It is the token's raw class:
         * HoverRegistrationOptions for hover, Either for didOpen, Object for every Any token, or
         * null when no token was given.
         */
        override val dynamicOptionsType by lazy {
            @Suppress("UNCHECKED_CAST")
            dynamicOptionsTypeToken?.rawType as Class<D>?
        }

        /**
         * Only a parameterized token yields arguments. A token for a plain class such as
         * HoverRegistrationOptions or Any has a Class as its type, the safe cast fails, and the
         * result is null.
         */
        override val dynamicOptionsTypeArguments: Array<out Type>? by lazy {
            (dynamicOptionsTypeToken?.type as? ParameterizedType)?.actualTypeArguments
        }

        /**
         * @return the static options to be used with this [ServerRequest] or `null` if the server does not support them.
         */
        override fun getStaticServerCapabilities(capabilities: Any): Any? {
            // The lambda is asked first. A non-null result returns at once, while null lets the
            // reflective getter try next.
            if (customizedOptionsAccessor != null) {
                customizedOptionsAccessor(capabilities)?.also { return it }
            }

            if (staticOptionsAccessor != null) {
                try {
                    // Invokes the getter with capabilities as the receiver and no arguments, and
                    // returns whatever it returns, for example the hover provider value for the
                    // hover entry.
                    staticOptionsAccessor.invoke(capabilities)
                } catch (e: Exception) {
                    // Any Exception becomes null, so a capability that cannot be read is reported
                    // as unsupported. Examples are IllegalArgumentException for a receiver of the
                    // wrong class, or an exception thrown inside the getter and wrapped as
                    // InvocationTargetException. Errors are not caught.
                    null
                }?.also { return it }
            }
            // Reached when neither accessor is set or both yielded null. Entries created with a
            // null getter and no lambda always end here.
            return null
        }

        /**
         * Shows only the method name, e.g. ServerRequest(method='textDocument/hover'), so the
         * duplicate-match error in findByStaticOptionsGetter lists method names instead of every
         * field.
         */
        override fun toString(): String = "ServerRequest(method='$method')"
    }
}
