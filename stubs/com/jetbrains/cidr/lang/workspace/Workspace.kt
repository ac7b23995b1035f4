// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.lang.workspace

import com.intellij.execution.ExecutionTarget
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/** How the sources of one language are compiled; the switches change when build options are installed. */
class OCCompilerSettings(
  val compilerKind: OCCompilerKind?,
  val compilerExecutable: File?,
  val compilerWorkingDir: File?,
  var compilerSwitches: List<String> = emptyList()
)

class OCResolveConfiguration(private val compilerSettings: Map<OCLanguageKind, OCCompilerSettings>) {
  fun getCompilerSettings(language: OCLanguageKind): OCCompilerSettings? = compilerSettings[language]
}

abstract class OCRunConfiguration<BC, TARGET : CidrBuildTarget<*>>(
  project: Project,
  name: String,
  typeId: String,
  private val resolveConfiguration: OCResolveConfiguration?
) : CidrRunConfiguration<BC, TARGET>(project, name, typeId) {
  /**
   * Ignores the target, unlike the IDE, where the result depends on it.
   */
  fun getResolveConfiguration(target: ExecutionTarget): OCResolveConfiguration? = resolveConfiguration
}
