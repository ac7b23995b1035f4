/*
 * Ties the generic C/C++ coverage engine to CMake: the runner comes from CMakeCoverageRunner,
 * applicability from CMakeCoverageUtil, and the label from the coverage bundle.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageRunner
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine

class CMakeCoverageEngine : CidrCoverageEngine() {
  override fun getCoverageRunner(): CoverageRunner {
    return CoverageRunner.getInstance(CMakeCoverageRunner::class.java)
  }

  override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean {
    // Editor highlighting is allowed for every PSI file, with no filtering by language.
    return true
  }

  override fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean {
    return CMakeCoverageUtil.isCoverageApplicableTo(configuration)
  }

  override fun getPresentableText(): String {
    return CidrCoverageBundle.message("gcov.llvm.name")
  }
}
