// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Paths

/** Finds the files of the local file system by their IDE URL: `file://` followed by the path. */
class VirtualFileManager private constructor() {
  /** @return the file at [url], or `null` if nothing is there or the URL is not a local file's */
  fun findFileByUrl(url: String): VirtualFile? {
    val path = url.removePrefix("file://")
    if (path == url || path.isEmpty()) return null
    val file = Paths.get(path)
    // This gives a new object per call, unlike IntelliJ, which keeps one instance per file, so
    // identity comparisons fail here.
    return if (Files.exists(file)) VirtualFile(file) else null
  }

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
