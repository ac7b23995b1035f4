/*
 * Manages LLVM coverage output for CMake run configurations. It finds, checks and deletes the JSON
 * coverage report and the raw and merged profile files, all kept in the CMake generation directory
 * of the project's selected configuration. Paths are resolved through the environment's host
 * machine, so the same code serves local and remote builds.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.nio.file.Files

class CMakeLLVMCoverageDataFileProvider : CidrCoverageDataFileProvider() {
    /**
     * Accepts either the "llvm-cov" runner or the CMake coverage runner, and only for CMake
     * application configurations.
     */
    override fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String)
            = configuration is CMakeAppRunConfiguration && (coverageRunnerId == "llvm-cov" || coverageRunnerId == CMakeCoverageRunner.ID)

    /**
     * For example, a configuration named "app" with generation directory /b gives
     * /b/coverage-app.json. The result is null when no configuration is selected.
     */
    override fun getLocalCoverageDataPath(configuration: RunConfiguration) = getRunDirectory(configuration)?.let { FileUtil.join(it, "coverage-${configuration.name}.json") }

    /**
     * An unknown path counts as no data rather than an error.
     */
    override fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment) = getLocalCoverageDataPath(configuration)
        ?.let { Files.exists(environment.hostMachine.getPath(it)) } ?: false

    /**
     * Profile files and the JSON report are removed separately, and each step is skipped when the
     * directory is unknown. deleteIfExists makes the deletion harmless when nothing was written.
     */
    override fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment) {
        val hostMachine = environment.hostMachine

        getRunDirectory(configuration)
            ?.let { hostMachine.getPath(it) }
            ?.also { CidrCoverageUtil.deleteFilesWithExtensionsInBatchMode(hostMachine, it, false, ".profdata", ".profraw") }
        getLocalCoverageDataPath(configuration)
            ?.let { hostMachine.getPath(it) }
            ?.also { Files.deleteIfExists(it) }
    }

    /**
     * The directory comes from the project's currently selected build and run configuration, not
     * from the configuration argument, while the file name comes from the argument.
     */
    private fun getRunDirectory(configuration: RunConfiguration) = CMakeAppRunConfiguration
        .getSelectedBuildAndRunConfigurations(configuration.project)
        ?.runConfiguration
        ?.configurationGenerationDir
        ?.absolutePath
}
