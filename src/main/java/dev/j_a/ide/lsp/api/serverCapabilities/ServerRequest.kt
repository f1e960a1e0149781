package dev.j_a.ide.lsp.api.serverCapabilities

import java.lang.reflect.Type

/**
 * A request or notification sent from the client to the language server, see [ServerRequests].
 *
 * @param D type of the options that the server announces or registers for this request
 */
interface ServerRequest<D> {
    /**
     * LSP method name such as `textDocument/hover`. It is unique across
     * ServerRequests.getAllRegistered().
     */
    val method: String

    /** method of the `client/registerCapability` registrations of this request */
    val registrationMethod: String

    val showProgress: Boolean

    /** raw type of the options, `null` if the request has none */
    val dynamicOptionsType: Class<D>?

    /** type arguments of a generic [dynamicOptionsType] */
    val dynamicOptionsTypeArguments: Array<out Type>?

    /**
     * @return the static options of this request read from [capabilities], or `null` if there are none.
     */
    fun getStaticServerCapabilities(capabilities: Any): Any?
}
