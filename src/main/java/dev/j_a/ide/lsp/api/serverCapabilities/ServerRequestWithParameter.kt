package dev.j_a.ide.lsp.api.serverCapabilities

/**
 * A [ServerRequest] with parameters of type [I].
 */
interface ServerRequestWithParameter<I, D> : ServerRequest<D> {
    /**
     * May be null; e.g. InlayHint for inlineHintResolve.
     */
    val parameterType: Class<I>?
}
