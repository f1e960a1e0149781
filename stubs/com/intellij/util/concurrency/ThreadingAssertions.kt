// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.util.concurrency

object ThreadingAssertions {
  /** The stand-in has no read-write lock of the IDE's model, so every thread may read: nothing to assert. */
  @JvmStatic
  fun assertReadAccess() {
  }
}
