// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.util.text

object Strings {
  /** @return a hash code of [s] that ignores the case of its characters */
  @JvmStatic
  fun stringHashCodeInsensitive(s: CharSequence): Int =
    s.fold(0) { hash, char -> 31 * hash + char.lowercaseChar().code }
}
