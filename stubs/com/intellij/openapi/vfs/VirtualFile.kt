// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/** A file or folder of the local file system, see [VirtualFileManager.findFileByUrl]. */
class VirtualFile(private val file: Path) {
  /** the file's path with '/' as separator */
  val path: String
    get() = file.toString().replace('\\', '/')

  /** the IDE's URL of the file: `file://` followed by [path] */
  val url: String
    get() = "file://$path"

  /**
   * This asks the disk on every call, whereas IntelliJ's file stays valid until a refresh notices
   * the deletion.
   */
  val isValid: Boolean
    get() = Files.exists(file)
}
