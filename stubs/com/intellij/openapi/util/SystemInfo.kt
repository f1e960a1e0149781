// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.util

/** Facts of the running system. */
object SystemInfo {
  private val osName: String = System.getProperty("os.name")

  val isWindows: Boolean = osName.startsWith("Windows")

  /** Windows and macOS file systems ignore the case of file names by default */
  val isFileSystemCaseSensitive: Boolean = !isWindows && !osName.startsWith("Mac")
}
