// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.execution.coverage.gcov

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageRunner
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Path

interface GCovCoverageToolProvider {
  fun isAvailable(configuration: RunConfiguration): Boolean
  fun getToolName(configuration: RunConfiguration): String
  fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?
  fun createCommandLine(inputFile: String, workingDirectory: String, configuration: RunConfiguration,
                        environment: CidrToolEnvironment): GeneralCommandLine?

  companion object {
    private val EP_NAME = ExtensionPointName<GCovCoverageToolProvider>("cidr.coverage.gcovToolProvider")

    @JvmStatic
    fun getInstance(configuration: RunConfiguration) = EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration) }
  }
}

object GCovUtils {
  /** The .gcov and .gcda files in [dir], and below it when [recursive]. */
  @JvmStatic
  fun getGCovOrGCDAFiles(host: HostMachine, dir: Path, recursive: Boolean): List<Path> =
    CidrCoverageUtil.filesWithExtensions(dir, recursive, ".gcov", ".gcda")
}

/**
 * This composer only inherits the empty hooks of CidrCoverageComposer, so it neither prepares a
 * run for gcov nor collects gcov data.
 */
class GCovCoverageComposer : CidrCoverageComposer("gcov")

class GCovCoverageRunner : CidrCoverageRunner("gcov")
