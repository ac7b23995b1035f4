/*
 * Locates, detects and deletes gcov coverage data for CMake application run configurations. The
 * data directory is the CMake generation directory of the project's selected run configuration.
 * Both the existence check and the deletion resolve that directory through the tool environment's
 * host machine. Files ending in .gcov or .gcda are what count as coverage data here.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.gcov.GCovUtils
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import java.io.File

class CMakeGCovCoverageDataFileProvider : CidrCoverageDataFileProvider() {

  override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String): Boolean =
    configuration is CMakeAppRunConfiguration && (coverageRunnerId == "gcov" || coverageRunnerId == CMakeCoverageRunner.ID)

  override fun getLocalCoverageDataPath(configuration: RunConfiguration): String? {
    // The directory depends on which build-and-run configuration is selected in the project, not
    // on the configuration passed in.
    val selectedBuildAndRunConfigurations = CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(configuration.project)

    val runConfiguration: CMakeConfiguration? = selectedBuildAndRunConfigurations?.runConfiguration
    if (runConfiguration != null) {
      val configurationGenerationDir: File? = runConfiguration.configurationGenerationDir
      if (configurationGenerationDir != null) {
        return configurationGenerationDir.absolutePath
      }
    }

    return null
  }

  override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment): Boolean {
    val host: HostMachine = environment.hostMachine
    val localCoverageDataPath = getLocalCoverageDataPath(configuration)
    if (localCoverageDataPath != null) {
      val dirPath = host.getPath(localCoverageDataPath)
      // any() returns on the first file found, so a single leftover .gcda or .gcov file makes data
      // count as present.
      return GCovUtils.getGCovOrGCDAFiles(host, dirPath, true).any()
    } else {
      return false
    }
  }

  override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
    val localCoverageDataPath = getLocalCoverageDataPath(configuration)
    if (localCoverageDataPath != null) {
      val dirPath = environment.hostMachine.getPath(localCoverageDataPath)
      // Removes both .gcov and .gcda files from the same directory that isCoverageDataExist scans;
      // nothing happens when no path can be resolved.
      CidrCoverageUtil.deleteFilesWithExtensionsInBatchMode(environment.hostMachine, dirPath, true, ".gcov", ".gcda")
    }
  }
}
