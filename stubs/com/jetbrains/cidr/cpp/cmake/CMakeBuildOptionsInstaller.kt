// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.cpp.cmake

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

/** Puts [options] into a configuration's compiler switches in place of [optionsToReplace]. */
class CMakeBuildOptionsInstaller(
  profileNameSuffix: String,
  private val options: Array<String>,
  private val optionsToReplace: Array<String>
) {
  fun canInstall(configuration: RunConfigurationBase<*>, project: Project): Boolean =
    configuration is OCRunConfiguration<*, *> && !CidrExecutionUtil.compiledWithCompilerSwitches(configuration, options.toList())

  /** False when the configuration has no compiler settings to put the options into. */
  fun install(onInstalled: () -> Unit, configuration: RunConfigurationBase<*>, project: Project): Boolean {
    val settings = (configuration as? OCRunConfiguration<*, *>)?.let { CidrExecutionUtil.compilerSettings(it) }.orEmpty()
    if (settings.isEmpty()) return false
    settings.forEach { it.compilerSwitches = it.compilerSwitches - optionsToReplace.toSet() + options }
    onInstalled()
    return true
  }
}
