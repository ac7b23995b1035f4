// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.execution.coverage.llvm

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageRunner
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

interface LLVMCoverageToolsProvider {
  fun isAvailable(configuration: RunConfiguration): Boolean
  fun createProfdataCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?
  fun createCovCommand(configuration: RunConfiguration, environment: CidrToolEnvironment): GeneralCommandLine?

  companion object {
    private val EP_NAME = ExtensionPointName<LLVMCoverageToolsProvider>("cidr.coverage.llvmToolsProvider")

    @JvmStatic
    fun getInstance(configuration: RunConfiguration) = EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration) }
  }
}

class LLVMCoverageComposer : CidrCoverageComposer("llvm-cov")

class LLVMCoverageRunner : CidrCoverageRunner("llvm-cov")
