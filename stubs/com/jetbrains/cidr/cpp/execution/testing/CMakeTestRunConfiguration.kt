// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.cpp.execution.testing

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.io.File

/** A CTest run of a CMake build: its run file is the ctest program. */
class CMakeTestRunConfiguration(
  project: Project,
  name: String,
  resolveConfiguration: OCResolveConfiguration?,
  cmakeConfiguration: CMakeConfiguration?,
  runFile: File?
) : CMakeAppRunConfiguration(project, name, resolveConfiguration, cmakeConfiguration, runFile, "CTestRunConfiguration")
