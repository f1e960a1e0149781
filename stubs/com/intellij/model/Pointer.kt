// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.model

/** A reference to a value that may outlive the value's own lifetime. */
interface Pointer<T> {
  fun dereference(): T?

  companion object {
    /** A pointer that holds [value] itself. */
    @JvmStatic
    fun <T> hardPointer(value: T): Pointer<T> = object : Pointer<T> {
      override fun dereference(): T = value
    }
  }
}
