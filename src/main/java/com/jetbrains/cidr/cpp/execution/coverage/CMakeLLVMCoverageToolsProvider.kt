/*
 * Builds llvm-profdata and llvm-cov command lines for CMake application configurations. Both tools
 * are located by CoverageToolFinder with the same preferred compiler version and compiler
 * directory. They differ only in tool name and in the user-configured executable path that
 * overrides the search.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

class CMakeLLVMCoverageToolsProvider : LLVMCoverageToolsProvider {
    override fun isAvailable(configuration: RunConfiguration) = configuration is CMakeAppRunConfiguration

    /**
     * The result is null when llvm-profdata is neither configured nor found. A new finder is
     * created on every call, so nothing is cached across calls.
     */
    override fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment) = CoverageToolFinder(
        toolName = "llvm-profdata",
        preferVersion = getCompilerVersion(configuration, environment),
        userPath = CLionCoverageSettings.instance.llvmProfdataExecutablePath,
        toolSetDirectory = getCompilerDirectory(configuration),
        environment = environment
    ).commandLine

    override fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment) = CoverageToolFinder(
        toolName = "llvm-cov",
        preferVersion = getCompilerVersion(configuration, environment),
        userPath = CLionCoverageSettings.instance.llvmCovExecutablePath,
        toolSetDirectory = getCompilerDirectory(configuration),
        environment = environment
    ).commandLine

    /**
     * This version orders the versioned executable names the finder tries first.
     */
    private fun getCompilerVersion(configuration: RunConfiguration, environment: CidrToolEnvironment) = CMakeCoverageToolVersionMatcher().getCompilerVersion(configuration, environment)

    /**
     * The folder holding the compiler executable is searched recursively for matching tools, and
     * this is null when no compiler settings are available.
     */
    private fun getCompilerDirectory(configuration: RunConfiguration) = CMakeCoverageUtil.getMostRelevantCompilerSettings(configuration)?.compilerExecutable?.parent
}
