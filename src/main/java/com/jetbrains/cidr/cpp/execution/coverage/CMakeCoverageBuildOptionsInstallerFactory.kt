/*
 * Chooses the CMake build-options installer for coverage from the compiler used by a CMake run
 * configuration. GCC and CTest configurations get GCC options first, and Clang-family compilers
 * get LLVM options first. Anything else gets no installer.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.RunConfigurationBase
import com.jetbrains.cidr.cpp.cmake.CMakeBuildOptionsInstaller
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind

class CMakeCoverageBuildOptionsInstallerFactory {
  fun getInstaller(configuration: RunConfigurationBase<*>?): CMakeBuildOptionsInstaller? {
    if (configuration is CMakeAppRunConfiguration) {
      // The GCC/CTest test runs before the Clang test. A CTest configuration built with Clang
      // therefore still gets the GCC-first ordering.
      return if (CidrExecutionUtil.compilerUsed(configuration, GCCCompilerKind) ||
                 CMakeCoverageUtil.isCTestConfiguration(configuration)) {
        CMakeBuildOptionsInstaller(CidrCoverageBundle.message("coverage.profile.name.suffix"),
                                   CMakeCoverageUtil.GCC_COVERAGE_OPTIONS,
                                   CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS)
      }
      else if (CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind)) {
        // The same options are passed in swapped order: LLVM first, then GCC.
        CMakeBuildOptionsInstaller(CidrCoverageBundle.message("coverage.profile.name.suffix"),
                                   CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS,
                                   CMakeCoverageUtil.GCC_COVERAGE_OPTIONS)
      }
      else {
        // A CMake configuration whose compiler is none of the listed kinds gets no coverage
        // installer.
        null
      }
    }
    // This is reached for a null configuration or one that is not a CMakeAppRunConfiguration.
    return null
  }
}
