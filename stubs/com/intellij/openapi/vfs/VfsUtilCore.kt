// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.vfs

object VfsUtilCore {
  /**
   * Turns the file URLs `file:/path` and `file:///path` into the IDE's form, `file://` followed by the path:
   * `file:///home/me` stays, `file:/c:/me` and `file:///c:/me` become `file://c:/me`. Other URLs stay as they are.
   */
  @JvmStatic
  fun fixURLforIDEA(url: String): String {
    if (!url.startsWith("file:/") || url.startsWith("file://") && !url.startsWith("file:///")) return url
    val path = "/" + url.removePrefix("file:").trimStart('/')
    val hasDrive = path.length >= 3 && path[1].isLetter() && path[2] == ':'
    return "file://" + if (hasDrive) path.substring(1) else path
  }
}
