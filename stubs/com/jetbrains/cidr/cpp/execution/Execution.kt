// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/** A CMake application: its resolve configuration, its CMake configuration and the file it runs. */
open class CMakeAppRunConfiguration(
  project: Project,
  name: String,
  resolveConfiguration: OCResolveConfiguration?,
  val cmakeConfiguration: CMakeConfiguration?,
  val runFile: File?,
  typeId: String = "CMakeRunConfiguration"
) : OCRunConfiguration<CMakeConfiguration, CidrBuildTarget<CMakeConfiguration>>(project, name, typeId, resolveConfiguration) {

  class BuildAndRunConfigurations(val runConfiguration: CMakeConfiguration?, private val runFile: File?) {
    fun getRunFile(project: Project): File? = runFile
  }

  companion object {
    /** The build and run configurations of the configuration selected in the project's RunManager. */
    @JvmStatic
    fun getSelectedBuildAndRunConfigurations(project: Project): BuildAndRunConfigurations? =
      (RunManager.getInstance(project).selectedConfiguration?.configuration as? CMakeAppRunConfiguration)
        ?.let { BuildAndRunConfigurations(it.cmakeConfiguration, it.runFile) }
  }
}

object CidrExecutionUtil {
  /** Whether a compiler of the configuration has one of [kinds]. */
  @JvmStatic
  fun compilerUsed(configuration: OCRunConfiguration<*, *>, vararg kinds: OCCompilerKind): Boolean =
    compilerSettings(configuration).any { settings -> kinds.any { it == settings.compilerKind } }

  /** Whether a compiler of the configuration was given all of [switches]. */
  @JvmStatic
  fun compiledWithCompilerSwitches(configuration: OCRunConfiguration<*, *>, switches: List<String>): Boolean =
    compilerSettings(configuration).any { it.compilerSwitches.containsAll(switches) }

  internal fun compilerSettings(configuration: OCRunConfiguration<*, *>): List<OCCompilerSettings> =
    configuration.getResolveConfiguration(ExecutionTargetManager.getInstance(configuration.project).activeTarget)
      ?.let { resolve -> CLanguageKind.entries.mapNotNull { resolve.getCompilerSettings(it) } }.orEmpty()
}
