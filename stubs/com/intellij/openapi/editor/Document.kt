// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.editor

/** The text of a file open in the IDE. */
interface Document {
  /** grows with every change of the document */
  val modificationStamp: Long
}
