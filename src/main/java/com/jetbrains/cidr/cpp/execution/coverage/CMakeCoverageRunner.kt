/*
 * Loads coverage for CMake runs by choosing between LLVM and gcov data when the data is loaded.
 * loadCoverageData resolves the run configuration from the base suite and asks the llvm-cov data
 * file provider whether profile data exists in the tool environment. If it does, parsing goes to
 * the LLVM runner with that provider's local path; otherwise it goes to the gcov runner with the
 * session file unchanged.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.rt.coverage.data.ProjectData
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageRunner
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageRunner
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

class CMakeCoverageRunner : CoverageRunner() {
  companion object {
    val ID: String = CidrCoverageBundle.message("gcov.llvm.name")
  }

  override fun getPresentableName(): String = ID
  /**
   * The extension is left empty, so it is tied to neither gcov nor LLVM output.
   */
  override fun getDataFileExtension(): String = ""
  override fun getId(): String = ID

  override fun acceptsCoverageEngine(engine: CoverageEngine): Boolean = engine is CMakeCoverageEngine

  override fun loadCoverageData(sessionDataFile: File, baseCoverageSuite: CoverageSuite?): ProjectData? {
    // Without a run configuration neither data file provider can be asked, so no data is loaded.
    val configuration = CidrCoverageUtil.getRunConfiguration(baseCoverageSuite) ?: return null
    val llvmDataFileProvider = CidrCoverageDataFileProvider.getInstance(configuration, "llvm-cov")

    // Uses a default tool environment when the suite records none, so the existence check still
    // has a host to run against.
    val environment = CidrCoverageUtil.getEnvironment(baseCoverageSuite) ?: CidrToolEnvironment()
    // Prefer LLVM coverage data when present, otherwise fall back to gcov
    if (llvmDataFileProvider?.isCoverageDataExist(configuration, environment) == true) {
      return CoverageRunner.getInstance(LLVMCoverageRunner::class.java).loadCoverageData(File(llvmDataFileProvider.getLocalCoverageDataPath(configuration)!!), baseCoverageSuite)
    }
    return CoverageRunner.getInstance(GCovCoverageRunner::class.java).loadCoverageData(sessionDataFile, baseCoverageSuite)
  }
}
