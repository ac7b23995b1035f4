/*
 * Connects a CMake application run to every registered coverage composer. Before launch, each
 * composer in turn may prepare the command line. After the process ends, the coverage tool version
 * is checked first and then each composer handles the result. Checking for and deleting coverage
 * data go through the data file provider for each composer's runner id. The version check chooses
 * gcov for GCC, or llvm-cov and llvm-profdata for the Clang kinds, and shows any message the
 * matcher returns as an error balloon.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageComposer
import com.jetbrains.cidr.execution.coverage.CidrCoverageDataFileProvider
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.execution.coverage.CidrDefaultCoverageComposerRunner
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageToolProvider
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

class CMakeCoverageComposerRunner : CidrDefaultCoverageComposerRunner() {
  /**
   * Because this is an `is` check, subclasses of CMakeAppRunConfiguration also match.
   */
  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean {
    return configuration is CMakeAppRunConfiguration
  }

  override fun onBeforeProcessExecution(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                        environment: CidrToolEnvironment,
                                        cmdLine: GeneralCommandLine,
                                        context: ConfigurationExtensionContext,
                                        indicator: ProgressIndicator) {
    // Cancellation is checked before each composer, so a cancelled launch stops between composers,
    // never partway through one.
    for (composer in CidrCoverageComposer.allComposers) {
      indicator.checkCanceled()
      composer.beforeProcessExecution(configuration, environment, cmdLine, context, indicator)
    }
  }

  override fun onProcessTerminated(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
                                   environment: CidrToolEnvironment,
                                   event: ProcessEvent,
                                   context: ConfigurationExtensionContext,
                                   indicator: ProgressIndicator) {
    // The version check only shows a balloon and never stops the run, so the composers still
    // process the data after a mismatch.
    matchVersions(configuration, environment)
    for (composer in CidrCoverageComposer.allComposers) {
      composer.afterProcessTerminated(configuration, environment, event, context, indicator)
    }
  }

  override fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                   environment: CidrToolEnvironment): Boolean {
    // `any` stops at the first provider that reports data. A composer whose runner id has no
    // provider counts as false.
    return CidrCoverageComposer.allComposers.any {
      CidrCoverageDataFileProvider.getInstance(configuration, it.coverageRunnerId)?.isCoverageDataExist(configuration, environment)
      ?: false
    }
  }

  override fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
                                  environment: CidrToolEnvironment,
                                  indicator: ProgressIndicator) {
    // Deletion is tried for every composer. Runner ids without a provider are skipped silently.
    for (composer in CidrCoverageComposer.allComposers) {
      indicator.checkCanceled()
      CidrCoverageDataFileProvider.getInstance(configuration, composer.coverageRunnerId)
        ?.deleteCoverageData(configuration, environment)
    }
  }

  /**
   * Returns early with no balloon when the provider or command line for the detected compiler is
   * null.
   */
  private fun matchVersions(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment) {
    val matcher = CMakeCoverageToolVersionMatcher()
    // GCC is tested first, so a configuration that matches both GCC and a Clang kind is checked
    // with gcov.
    val matchResult: String? = when {
      CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind) -> {
        val toolsProvider = GCovCoverageToolProvider.getInstance(configuration) ?: return
        val toolCommandLine = toolsProvider.createCommandLine(configuration, environment) ?: return
        matcher.match(toolsProvider.getToolName(configuration), toolCommandLine, configuration, environment)
      }
      CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind) -> {
        val toolProvider = LLVMCoverageToolsProvider.getInstance(configuration) ?: return
        // llvm-cov is matched first. The llvm-profdata command is still built, but it is matched
        // only when llvm-cov gave no message, so at most one message is reported.
        var result = toolProvider.createCovCommand(configuration, environment)?.let {
          matcher.match("llvm-cov", it, configuration, environment)
        }
        toolProvider.createProfdataCommand(configuration, environment)?.let {
          if (result == null) result = matcher.match("llvm-profdata", it, configuration, environment)
        }
        result
      }
      else -> null
    }

    // Null means either the matcher returned nothing or neither compiler family matched.
    if (matchResult != null) {
      CidrCoverageUtil.showBalloon(matchResult, MessageType.ERROR, null, configuration.project)
    }
  }
}
