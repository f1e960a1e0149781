/*
 * Keeps what one language server offers: the static capabilities of its initialize result plus the
 * registrations it adds and removes at run time. `get` merges both for a ServerRequest. It reads
 * the static options from the top-level capabilities, or failing that from their workspace part,
 * and reads the options of every registration with the request's registration method. optionsOf
 * turns each raw value into typed ServerRequestOptions, with the document selector kept apart.
 * Callers such as ServerFeature then pick the entries that apply to a file.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * What one language server can do: the [staticCapabilities] of its initialize result
 * and the capabilities it registered dynamically with `client/registerCapability`.
 */
class ServerCapabilitiesStore(val staticCapabilities: ServerCapabilities) {
    /**
     * CopyOnWriteArrayList lets `get` iterate a snapshot while register or unregister runs on
     * another thread.
     */
    private val registrations = CopyOnWriteArrayList<Registration>()

    /**
     * Duplicates are not checked, so the same registration added twice gives two entries.
     */
    fun register(registration: Registration) {
        registrations += registration
    }

    fun unregister(unregistration: Unregistration) {
        // Both id and method must match; an unknown unregistration changes nothing.
        registrations.removeIf { it.id == unregistration.id && it.method == unregistration.method }
    }

    /**
     * @return the static options of [request] followed by the options of each of its registrations
     */
    operator fun <D> get(request: ServerRequest<D>): List<ServerRequestOptions<D>> {
        // Workspace-level options such as workspaceFolders live only under `workspace`, so the top
        // level is tried first and the workspace part only when that gives null.
        val staticOptions = request.getStaticServerCapabilities(staticCapabilities)
            ?: staticCapabilities.workspace?.let { request.getStaticServerCapabilities(it) }
        // A registration without registerOptions counts as `{}`, which gives options with no
        // selector that apply to every document.
        val dynamicOptions = registrations.filter { it.method == request.registrationMethod }
            .mapNotNull { optionsOf(request, it.registerOptions ?: JsonObject()) }
        // Static options come first, so findOptionsForFile prefers them over any registration that
        // also applies.
        return listOfNotNull(staticOptions?.let { optionsOf(request, it) }) + dynamicOptions
    }

    private companion object {
        private val gson = MessageJsonHandler(emptyMap()).gson
        private val documentSelectorType = TypeToken.getParameterized(List::class.java, DocumentFilter::class.java).type

        /**
         * Reads [value] as the options type of [request]: `false` or `null` gives no options, `true` empty options.
         */
        private fun <D> optionsOf(request: ServerRequest<D>, value: Any): ServerRequestOptions<D>? {
            // Either is unwrapped first so a Left boolean is seen as a JSON boolean and not as an
            // object.
            val json = gson.toJsonTree(if (value is Either<*, *>) value.get() else value)
            val optionsJson: JsonElement = when {
                json.isJsonNull -> return null
                // For example, `"hoverProvider": true` becomes `{}` and then empty
                // HoverRegistrationOptions, while `false` gives no entry at all.
                json.isJsonPrimitive && json.asJsonPrimitive.isBoolean -> if (json.asBoolean) JsonObject() else return null
                else -> json
            }
            // A request without an options type gets Any, so Gson reads its options into its own
            // generic form.
            val rawType = request.dynamicOptionsType ?: Any::class.java
            // For example, didOpen's two type arguments make a parameterized type over its raw
            // options class.
            val type: Type = request.dynamicOptionsTypeArguments?.let { TypeToken.getParameterized(rawType, *it).type } ?: rawType
            // The selector is read from the same JSON as the options; JSON null is treated as
            // absent, which means all documents.
            val documentSelector = (optionsJson as? JsonObject)?.get("documentSelector")?.takeUnless { it.isJsonNull }
            return ServerRequestOptions(
                gson.fromJson(optionsJson, type),
                documentSelector?.let { gson.fromJson<List<DocumentFilter>>(it, documentSelectorType) },
            )
        }
    }
}
