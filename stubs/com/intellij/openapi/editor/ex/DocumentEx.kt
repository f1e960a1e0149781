// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document

interface DocumentEx : Document {
  /** counts the changes of the document */
  val modificationSequence: Int
}
