/*
 * Shared helpers for CMake coverage: names of the coverage tool binaries, the compiler flags that
 * turn on gcov or LLVM instrumentation, and queries on run configurations. Compiler settings are
 * reached through the resolve configuration of the active execution target.
 * getMostRelevantCompilerSettings walks the C language kinds and returns the first complete set of
 * settings. getCompilerSettings and isCoverageApplicableTo give null or false for configurations
 * that are not CMakeAppRunConfiguration.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.configurations.RunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import org.jetbrains.annotations.NonNls
import java.io.File

class CMakeCoverageUtil {
  companion object {
    @NonNls
    const val XCRUN_BINARY_NAME: String = "xcrun"
    @NonNls
    const val LLVM_PROFDATA_BINARY_NAME: String = "llvm-profdata"
    @NonNls
    const val LLVM_COV_BINARY_NAME: String = "llvm-cov"
    @NonNls
    const val GCOV_BINARY_NAME: String = "gcov"

    /**
     * GCC flag that enables gcov instrumentation, producing the .gcda counters read later.
     */
    val GCC_COVERAGE_OPTIONS: Array<String> = arrayOf("--coverage")

    /**
     * Clang flags for source-based coverage: the first writes raw profiles at run time, and the
     * second embeds the mapping that llvm-cov needs.
     */
    val LLVM_COVERAGE_OPTIONS: Array<String> = arrayOf("-fprofile-instr-generate", "-fcoverage-mapping")

    private fun getCompilerSettings(configuration: RunConfiguration, language: OCLanguageKind): OCCompilerSettings? {
      if (!(configuration is CMakeAppRunConfiguration)) {
        return null
      }
      // Settings follow the target currently active in the IDE, so the result can change when
      // another target is selected.
      val activeTarget: ExecutionTarget = (ExecutionTargetManager.getInstance(configuration.project)).activeTarget
      val resolveConfiguration: OCResolveConfiguration? = configuration.getResolveConfiguration(activeTarget)
      return resolveConfiguration?.getCompilerSettings(language)
    }

    fun getMostRelevantCompilerSettings(configuration: RunConfiguration): OCCompilerSettings? {
      // Languages are tried in CLanguageKind entry order, so the first complete entry wins even if
      // a later language would also qualify.
      for (language in CLanguageKind.entries) {
        val compilerSettings = getCompilerSettings(configuration, language)
        // Settings lacking an executable, a kind or a working directory are skipped, since version
        // matching needs all three.
        if (compilerSettings != null &&
            compilerSettings.compilerExecutable != null &&
            compilerSettings.compilerKind != null &&
            compilerSettings.compilerWorkingDir != null
        ) {
          return compilerSettings
        }
      }
      return null
    }

    fun isCoverageApplicableTo(configuration: RunConfiguration?): Boolean {
      // The as? cast turns null and other configuration types into false. ClangCl also counts as
      // an applicable compiler here.
      return (configuration as? CMakeAppRunConfiguration)?.let {
        CidrExecutionUtil.compilerUsed(
          it,
          GCCCompilerKind,
          ClangCompilerKind,
          AppleClangCompilerKind,
          ClangClCompilerKind
        )
      } ?: false
    }

    fun isCTestConfiguration(configuration: RunConfiguration): Boolean {
      val runFile = getRunFile(configuration)
      // A test configuration counts as CTest only when the selected run file's base name is
      // exactly "ctest". So ctest.exe matches, but a renamed binary does not.
      return configuration is CMakeTestRunConfiguration && runFile != null && runFile.nameWithoutExtension == "ctest"
    }

    private fun getRunFile(configuration: RunConfiguration): File? {
        // The run file comes from the project's selected build-and-run configurations; the
        // configuration passed in contributes only its project.
        return (CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(configuration.project))?.getRunFile(configuration.project)
    }
  }
}
