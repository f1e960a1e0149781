package dev.j_a.ide.lsp.api.serverCapabilities

/**
 * A [ServerRequestWithParameter] with a response of type [O].
 */
interface ServerRequestWithResponse<I, O, D> : ServerRequestWithParameter<I, D> {
    /**
     * Class the response is read as; may be null.
     */
    val responseType: Class<O>?
}
