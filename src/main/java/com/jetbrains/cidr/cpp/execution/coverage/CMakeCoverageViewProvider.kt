/*
 * Supplies the coverage view extension for CMake projects. It reuses the directory-based view
 * extension and binds its workspace to the project's CMakeWorkspace instance.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.execution.coverage.CidrCoverageViewExtensionProvider
import com.jetbrains.cidr.execution.coverage.CidrDirectoryCoverageViewExtension
import com.jetbrains.cidr.project.workspace.CidrWorkspace

class CMakeCoverageViewProvider : CidrCoverageViewExtensionProvider() {
  override fun create(project: Project, suiteBundle: CoverageSuitesBundle, sourceFileExtensions: Collection<String?>): CoverageViewExtension =
    object : CidrDirectoryCoverageViewExtension(project, suiteBundle, sourceFileExtensions) {
      // Looked up on each access rather than stored.
      override val workspace: CidrWorkspace
        get() = CMakeWorkspace.getInstance(myProject)
    }
}
