/*
 * Supplies the coverage tool for CMake application run configurations, choosing gcov when the
 * project is built with GCC and llvm-cov otherwise. Each command line comes from a fresh
 * CoverageToolFinder, which receives the tool name, the preferred compiler version, the
 * user-configured path for that tool family and the compiler's directory. The per-file variant
 * then sets the working directory and appends the input file and output options.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageToolProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

class CMakeGCovCoverageToolProvider : GCovCoverageToolProvider {
    override fun isAvailable(configuration: RunConfiguration) = configuration is CMakeAppRunConfiguration

    /**
     * Every compiler other than GCC, including an unrecognised one, maps to "llvm-cov". The cast
     * throws for any other configuration type, so callers must check isAvailable first.
     */
    override fun getToolName(configuration: RunConfiguration) = if (CidrExecutionUtil.compilerUsed(configuration as CMakeAppRunConfiguration, GCCCompilerKind)) "gcov" else "llvm-cov"

    override fun createCommandLine(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
        return createToolFinder(configuration, environment).commandLine
    }

    override fun createCommandLine(inputFile: String, workingDirectory: String, configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine? {
        // Returns null when no tool is found. The finder is rebuilt on each call, so the tool
        // search runs again for every input file.
        return createToolFinder(configuration, environment).commandLine?.apply {
            withWorkDirectory(workingDirectory)
            // llvm-cov needs the "gcov" subcommand to produce gcov-compatible output
            if (CidrExecutionUtil.compilerUsed(configuration as CMakeAppRunConfiguration, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind)) withParameters("gcov")
            withParameters(inputFile, "--long-file-names")
            // These gcov options report all basic blocks, branch probabilities and branch counts.
            // They are added only when branch coverage is enabled in the global settings.
            if (CidrCoverageSettings.getInstance().branchCoverage) withParameters("-a", "-b", "-c")
        }
    }

    /**
     * The user path is chosen by the same GCC test as getToolName, so a gcov name is never paired
     * with the llvm-cov path. The compiler executable's parent folder lets a tool shipped next to
     * the compiler be found before PATH is searched.
     */
    private fun createToolFinder(configuration: RunConfiguration, environment: CidrToolEnvironment) = CLionCoverageSettings.instance.let { settings ->
        CoverageToolFinder(
            toolName = getToolName(configuration),
            preferVersion = CMakeCoverageToolVersionMatcher().getCompilerVersion(configuration, environment),
            userPath = if (CidrExecutionUtil.compilerUsed(configuration as CMakeAppRunConfiguration, GCCCompilerKind)) settings.gcovExecutablePath else settings.llvmCovExecutablePath,
            toolSetDirectory = CMakeCoverageUtil.getMostRelevantCompilerSettings(configuration)?.compilerExecutable?.parent,
            environment = environment
        )
    }
}
