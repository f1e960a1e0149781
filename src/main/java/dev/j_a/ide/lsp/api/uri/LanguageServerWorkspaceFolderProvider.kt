package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLockAbsence

/**
 * Provides the workspace folders of a project for the language server.
 */
interface LanguageServerWorkspaceFolderProvider {
  /**
   * Must be called without a read lock held; the result may be null.
   */
  @RequiresReadLockAbsence
  suspend fun findWorkspaceFolders(project: Project): Collection<VirtualFile>?
}
