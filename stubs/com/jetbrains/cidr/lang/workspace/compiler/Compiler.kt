// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.util.regex.Pattern

interface OCCompilerKind

object GCCCompilerKind : OCCompilerKind

object ClangCompilerKind : OCCompilerKind

object AppleClangCompilerKind : OCCompilerKind

object ClangClCompilerKind : OCCompilerKind

class TempFilesPool {
  companion object {
    @JvmField
    val INSTANCE = TempFilesPool()
  }
}

class GCCCompiler(
  private val executable: File,
  private val workingDirectory: File,
  private val environment: CidrToolEnvironment,
  tempFilesPool: TempFilesPool
) {
  /** Runs "compiler --version" in its working folder; group 1 of the first match of [pattern], or null. */
  fun readVersion(pattern: Pattern): String? {
    val commandLine = GeneralCommandLine(executable.path).withParameters("--version").withWorkDirectory(workingDirectory.path)
    val matcher = pattern.matcher(environment.hostMachine.runProcess(commandLine, 10_000).stdout)
    return if (matcher.find()) matcher.group(1) else null
  }
}
