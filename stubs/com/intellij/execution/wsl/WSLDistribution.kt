// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.execution.wsl

import java.nio.file.Path

/**
 * A WSL distribution by its [name]. Its Linux paths map to Windows paths and back:
 * `/mnt/<drive>/rest` to `<DRIVE>:\rest`, any other path to `\\wsl$\<name>\rest`.
 */
class WSLDistribution(val name: String) {
  fun getWindowsPath(wslPath: String): String {
    val drive = MOUNTED_DRIVE.matchEntire(wslPath)
      ?: return "\\\\wsl$\\$name" + wslPath.replace('/', '\\')
    return drive.groupValues[1].uppercase() + ":" + drive.groupValues[2].ifEmpty { "/" }.replace('/', '\\')
  }

  /**
   * @return the Linux path of [windowsPath], `/` and `\` alike, or `null` if it is neither on a drive nor inside this distribution
   */
  fun getWslPath(windowsPath: Path): String? {
    val path = windowsPath.toString().replace('\\', '/')
    WINDOWS_DRIVE.matchEntire(path)?.let { return "/mnt/" + it.groupValues[1].lowercase() + it.groupValues[2].ifEmpty { "/" } }
    val inside = Regex("//?wsl\\$/\\Q$name\\E(/.*)?", RegexOption.IGNORE_CASE).matchEntire(path) ?: return null
    return inside.groupValues[1].ifEmpty { "/" }
  }

  private companion object {
    /**
     * The mount root is fixed at /mnt/ here, unlike IntelliJ, which uses the distribution's
     * configured one.
     */
    private val MOUNTED_DRIVE = Regex("/mnt/([a-zA-Z])(/.*)?")
    private val WINDOWS_DRIVE = Regex("([a-zA-Z]):(/.*)?")
  }
}
