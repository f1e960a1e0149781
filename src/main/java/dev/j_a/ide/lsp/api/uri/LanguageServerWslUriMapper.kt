/*
 * Translates URIs between the Linux paths of a WSL distribution and Windows paths. Each direction
 * is cached in its own concurrent soft map keyed by the input URI. URIs that cannot be parsed are
 * returned unchanged, as are client paths that have no WSL equivalent, and these pass-through
 * results are cached as well.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.execution.wsl.WSLDistribution
import com.intellij.util.containers.CollectionFactory

import java.nio.file.Paths
import java.util.concurrent.ConcurrentMap

/**
 * Maps URIs between a language server running inside a WSL distribution and the Windows client.
 */
class LanguageServerWslUriMapper(val distribution: WSLDistribution) : LanguageServerUriMapper {
  private val serverToClientCache: ConcurrentMap<String, String> =
    CollectionFactory.createConcurrentSoftMap()
  private val clientToServerCache: ConcurrentMap<String, String> =
    CollectionFactory.createConcurrentSoftMap()

  override fun fromServerUri(serverUri: String): String = serverToClientCache.computeIfAbsent(serverUri) {
    val uri = UriParsing.parse(serverUri) ?: return@computeIfAbsent serverUri
    val windowsPath = distribution.getWindowsPath(uri.filePath('/', true))

    // If we have a UNC-path, we need to use another logic
    if (windowsPath.startsWith("\\\\")) {
      // Looks for the separator after the leading "\\"; for example, "\\srv\share\a" gives
      // authority "srv" and path "/share/a".
      val pathSeparatorOffset = windowsPath.indexOf('\\', 2)
      if (pathSeparatorOffset > 2) {
        val host = windowsPath.substring(2, pathSeparatorOffset).replace('\\', '/')
        val remotePath = windowsPath.substring(pathSeparatorOffset).replace('\\', '/')
        return@computeIfAbsent uri.with(
          authority = host, path = remotePath,
        )
      }
    }

    // A drive path such as "C:\x" becomes the URI path "/C:/x".
    uri.with(
      path = "/" + windowsPath.replace('\\', '/'),
    )
  }

  override fun toServerUri(localUri: String): String = clientToServerCache.computeIfAbsent(localUri) {
    val uri = UriParsing.parse(localUri) ?: return@computeIfAbsent localUri
    val wslPath = distribution.getWslPath(Paths.get(uri.filePath())) ?: return@computeIfAbsent localUri
    uri.with(
      authority = "", path = wslPath,
    )
  }
}
