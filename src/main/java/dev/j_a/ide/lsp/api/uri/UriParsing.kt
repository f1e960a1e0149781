package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.Strings
import java.io.File

/**
 * Splits a document URI of the form `scheme ':' [ '//' authority ] path [ '?' query ] [ '#' fragment ]`
 * into its parts by plain string index arithmetic.
 */
object UriParsing {
    /**
     * @return `true` if this character is a windows drive letter
     */
    @JvmStatic
    fun Char.isWindowsDriveLetter(): Boolean {
        // Only ASCII letters count; other Unicode letters are rejected.
        return this in 'A'..'Z' || this in 'a'..'z'
    }

    /**
     * @return `null` if `uri` has no scheme, otherwise the parsed form of `uri`
     */
    @JvmStatic
    fun parse(uri: String): ParsedUri? {
        val schemeEnd = uri.indexOf(":")
        // A leading ':' is treated as no scheme, so ":foo" returns null.
        if (schemeEnd <= 0) { // no scheme delimiter or no scheme
            return null
        }

        // "//" directly after the scheme delimiter introduces an authority
        val hasAuthority = schemeEnd + 3 <= uri.length && uri[schemeEnd + 1] == '/' && uri[schemeEnd + 2] == '/'

        val authorityStart = if (hasAuthority) schemeEnd + 3 else schemeEnd + 1
        val fragmentStart = uri.indexOf('#', authorityStart)
        // a '?' inside the fragment does not start a query
        val queryStart = uri.indexOf('?', authorityStart).takeIf { i -> fragmentStart == -1 || i < fragmentStart } ?: -1
        // This index only bounds the authority; the stored path start is authorityEnd, not this
        // value.
        val pathStart = uri.indexOf('/', authorityStart).let { pathStartCandidate ->
            /*
            A slash after the query or fragment delimiter does not start the path.
             */
            if (queryStart != -1 && pathStartCandidate > queryStart ||
                    fragmentStart != -1 && pathStartCandidate > fragmentStart) {
                -1
            } else {
                pathStartCandidate
            }
        }
        val authorityEnd = if (hasAuthority) {
            // The authority ends at the first '/', '?' or '#' after "//", or at the end of the
            // string.
            pathStart.takeIf { i -> i != -1 } ?:
            queryStart.takeIf { i -> i != -1 } ?:
            fragmentStart.takeIf { i -> i != -1 } ?:
            uri.length
        } else {
            // Without "//" the authority is an empty range, and the path begins right after ':'.
            authorityStart
        }

        val pathEnd = queryStart.takeIf { i -> i != -1 } ?: fragmentStart.takeIf { i -> i != -1 } ?: uri.length
        // a missing query or fragment is stored as an empty range
        val queryStartIndex = queryStart.takeIf { i -> i != -1 } ?: pathEnd
        val queryEnd = if (queryStart == -1) {
            queryStartIndex
        } else {
            fragmentStart.takeIf { i -> i != -1 } ?: uri.length
        }
        val fragmentStartIndex = fragmentStart.takeIf { i -> i != -1 } ?: queryEnd
        val fragmentEnd = if (fragmentStart == -1) {
            fragmentStartIndex
        } else {
            uri.length
        }
        val segments = intArrayOf(
            schemeEnd,
            authorityStart,
            authorityEnd,
            authorityEnd,
            pathEnd,
            queryStartIndex,
            queryEnd,
            fragmentStartIndex,
            fragmentEnd
        )
        return ParsedUri(uri, segments)
    }

    data class ParsedUri(
            val uri: String,
            private val segments: IntArray
    ) {

        init {
            // The INDEX_* constants address positions 0 to 8.
            require(segments.size == 9) { "segmentSizes must have exactly 9 elements" }
        }

        /**
         * Returns the scheme of the given [uri], i.e. everything before the first ':'.
         *
         * @return the URI scheme
         */
        val scheme: String
            get() = uri.substring(0, segments[INDEX_SCHEME_END])

        /**
         * Returns the authority of the provided URI.
         * If the `uri` doesn't have an authority, returned value will be `null`.
         *
         * @return the URI authority
         */
        val authority: String? get() {
            val start = segments[INDEX_AUTHORITY_START]
            val end = segments[INDEX_AUTHORITY_END]
            if (start == -1 || start == end) {
                return null
            }
            return DocumentUriEncoding.decode(uri.substring(start, end))
        }

        /**
         * @return the decoded path of the URI; an empty path of a file URI is returned as "/".
         */
        val uriPath: String get() {
            val start = segments[INDEX_PATH_START]
            val end = segments[INDEX_PATH_END]
            if (start == -1 || start == end) {
                return if (isFileUri()) "/" else ""
            }
            return DocumentUriEncoding.decode(uri.substring(start, end))
        }

        /**
         * @return the query string of the provided URI.
         * If the `uri` doesn't have a query string, returned value will be `null`.
         */
        val query: String? get() {
            // Query ranges include the leading '?', so a bare "?" yields "" while a missing query
            // yields null.
            if (segments[INDEX_QUERY_START] == segments[INDEX_QUERY_END]) {
                return null
            }
            return DocumentUriEncoding.decode(uri.substring(segments[INDEX_QUERY_START]+1, segments[INDEX_QUERY_END]))
        }

        /**
         * @return the fragment string of the provided URI.
         * If the `uri` doesn't have a fragment value, returned value will be `null`.
         */
        val fragment: String? get() {
            if (segments[INDEX_FRAGMENT_START] == segments[INDEX_FRAGMENT_END]) {
                return null
            }
            // The +1 skips the '#' kept at the start of the range.
            return DocumentUriEncoding.decode(uri.substring(segments[INDEX_FRAGMENT_START]+1, segments[INDEX_FRAGMENT_END]))
        }

        /**
         * @return the part of [uriPath] after the last directory separator ('/') character.
         *
         * Useful for getting a document's filename.
         */
        val uriFileName: String get() = uriPath.substringAfterLast('/')

        /**
         * @return the file path of a document.
         *
         * Unless [unixStyle] is set, UNC paths and Windows drive letters are turned into their local form.
         */
        fun filePath(
                delimiter: Char = File.separatorChar,
                unixStyle: Boolean = false): String {
            val uriPath = uriPath
            val hasDrive = uriPath.length >= 3 &&
                    uriPath[0] == '/' && uriPath[1].isWindowsDriveLetter() && uriPath[2] == ':'
            val path = if (segments[INDEX_AUTHORITY_START] < segments[INDEX_AUTHORITY_END] && isFileUri() && !unixStyle && uriPath.length > 1) {
                // unc path: file://shares/c$/far/boo
                "//$authority$uriPath"
            } else if (hasDrive && !unixStyle) {
                // windows drive letter: file:///C:/far/boo
                uriPath[1].lowercaseChar() + uriPath.substring(2)
            } else {
                // other path
                uriPath
            }
            if (delimiter != '/') {
                return path.replace('/', delimiter)
            }
            return path
        }

        /**
         * Replaces the given parts of the current [uri]; parts passed as `null` stay unchanged.
         *
         * @return the updated URI, or [uri] itself if all parameters are `null`.
         */
        fun with(
                scheme: String? = null,
                authority: String? = null,
                path: String? = null,
                query: String? = null,
                fragment: String? = null): String {
            if (scheme == null && authority == null && path == null && query == null && fragment == null) {
                return uri
            }
            // parts are replaced from the end, so the earlier indexes stay valid
            val builder = StringBuilder(this.uri)
            // For a part that is absent, start equals end, so replace() inserts the new part with
            // its delimiter at that position.
            if (fragment != null) {
                val start = segments[INDEX_FRAGMENT_START]
                val end = segments[INDEX_FRAGMENT_END]
                val escapedFragment = DocumentUriEncoding.encode(fragment)
                builder.replace(start, end, "#$escapedFragment")
            }
            if (query != null) {
                val start = segments[INDEX_QUERY_START]
                val end = segments[INDEX_QUERY_END]
                val escapedQuery = DocumentUriEncoding.encode(query, true)
                builder.replace(start, end, "?$escapedQuery")
            }
            if (path != null) {
                builder.replace(segments[INDEX_PATH_START], segments[INDEX_PATH_END], DocumentUriEncoding.encode(path))
            }
            if (authority != null) {
                var authorityString = authority
                // An authority start right after ':' means the URI has no "//".
                if (segments[INDEX_AUTHORITY_START] == segments[INDEX_SCHEME_END]+1) {
                    // the URI has no "//" yet, so it has to be added in front of the authority
                    authorityString = "//" + DocumentUriEncoding.encode(authority)
                } else {
                    authorityString = DocumentUriEncoding.encode(authority)
                }
                builder.replace(segments[INDEX_AUTHORITY_START], segments[INDEX_AUTHORITY_END], authorityString)
            }
            if (scheme != null) {
                builder.replace(0, segments[INDEX_SCHEME_END], scheme)
            }
            return builder.toString()
        }

        /**
         * @return `true` if the scheme of this URI is "file".
         */
        private fun isFileUri(): Boolean {
            // The check is case-sensitive on the text, so a "FILE:" scheme does not count as a
            // file URI here, even though equals() compares schemes ignoring case.
            return segments[INDEX_SCHEME_END] == 4 && uri.startsWith("file")
        }

        /**
         * The generated data class equality would compare the IntArray by identity, so equality is
         * defined on the decoded parts instead. Part presence is checked first: "x:?" (empty
         * query) and "x:" (no query) differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ParsedUri

            // Scheme length is compared first as a cheap check, because schemes that differ in
            // length can never be equal even when case is ignored.
            if (segments[INDEX_SCHEME_END] != other.segments[INDEX_SCHEME_END]) return false
            if ((segments[INDEX_AUTHORITY_START] == segments[INDEX_AUTHORITY_END]) !=
                    (other.segments[INDEX_AUTHORITY_START] == other.segments[INDEX_AUTHORITY_END])) return false
            if ((segments[INDEX_PATH_START] == segments[INDEX_PATH_END]) !=
                    (other.segments[INDEX_PATH_START] == other.segments[INDEX_PATH_END])) return false
            if ((segments[INDEX_QUERY_START] == segments[INDEX_QUERY_END]) !=
                    (other.segments[INDEX_QUERY_START] == other.segments[INDEX_QUERY_END])) return false
            if ((segments[INDEX_FRAGMENT_START] == segments[INDEX_FRAGMENT_END]) !=
                    (other.segments[INDEX_FRAGMENT_START] == other.segments[INDEX_FRAGMENT_END])) return false
            if (!scheme.equals(other.scheme, ignoreCase = true)) return false
            if (authority != other.authority) return false
            // The path is case-insensitive only on case-insensitive file systems. Authority, query
            // and fragment are always compared exactly after decoding.
            if (!uriPath.equals(other.uriPath, ignoreCase = !SystemInfo.isFileSystemCaseSensitive)) return false
            if (query != other.query) return false
            if (fragment != other.fragment) return false

            return true
        }

        override fun hashCode(): Int {
            // Must follow the same case rules as equals(): scheme always case-insensitive, path
            // depending on the file system.
            var result = 31 * Strings.stringHashCodeInsensitive(scheme)
            result += authority?.hashCode() ?: 0
            result = 31 * result + if (SystemInfo.isFileSystemCaseSensitive) uriPath.hashCode() else Strings.stringHashCodeInsensitive(uriPath)
            result = 31 * result + (query?.hashCode() ?: 0)
            result = 31 * result + (fragment?.hashCode() ?: 0)
            return result
        }

        private companion object {
            private const val INDEX_SCHEME_END = 0
            private const val INDEX_AUTHORITY_START = 1
            private const val INDEX_AUTHORITY_END = 2
            private const val INDEX_PATH_START = 3
            private const val INDEX_PATH_END = 4
            private const val INDEX_QUERY_START = 5
            private const val INDEX_QUERY_END = 6
            private const val INDEX_FRAGMENT_START = 7
            private const val INDEX_FRAGMENT_END = 8
        }
    }
}
