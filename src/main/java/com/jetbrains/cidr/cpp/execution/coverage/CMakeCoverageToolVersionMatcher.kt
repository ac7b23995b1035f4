/*
 * Compares the version a coverage tool reports with the version of the project's C/C++ compiler,
 * and builds a localized mismatch message when they differ. match runs the tool with --version on
 * the environment's host machine. It reads the compiler version through a GCCCompiler built from
 * the most relevant compiler settings. Both outputs are parsed with the shared VERSION_PATTERN. A
 * missing version on either side is only logged, so match returns a message only when both
 * versions are known and unequal.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.util.Version
import com.intellij.util.VersionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.getCidrCoverageLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import kotlin.jvm.JvmField
import kotlin.text.Regex
import kotlin.text.RegexOption
import java.io.File

class CMakeCoverageToolVersionMatcher {
  /**
   * Returns null when the versions agree or either one cannot be read. For example, tool 15.0.7
   * with compiler 15.0.7 gives null, while 14.0.0 with 15.0.7 gives the mismatch message.
   */
  fun match(toolName: String, toolCommandLine: GeneralCommandLine, configuration: RunConfiguration, environment: CidrToolEnvironment): String? {
    var errorMessage: String? = null
    val toolVersion: Version? = getToolVersion(toolCommandLine, environment)
    if (toolVersion == null) {
      getCidrCoverageLog().info("Cannot match tool/compiler versions: tool version is null")
    }

    val compilerVersion: Version? = getCompilerVersion(configuration, environment)
    if (compilerVersion == null) {
      getCidrCoverageLog().info("Cannot match tool/compiler versions: compiler version is null")
    }

    if (toolVersion != null && compilerVersion != null && toolVersion != compilerVersion) {
      errorMessage = CidrCoverageBundle.message("coverage.tool.version.mismatch", toolName, toolVersion.toString(), compilerVersion.toString())
    }

    return errorMessage
  }

  private fun getToolVersion(tool: GeneralCommandLine, environment: CidrToolEnvironment): Version? {
    // Runs the tool with --version and a timeout of 500. Only stdout is searched, and the first
    // version-like token found there is used.
    val out: ProcessOutput = environment.hostMachine.runProcess(tool.withParameters("--version"), 500)
    return VersionUtil.parseVersion(out.stdout, VERSION_PATTERN.toPattern())
  }

  fun getCompilerVersion(configuration: RunConfiguration, environment: CidrToolEnvironment): Version? {
    val compilerSettings: OCCompilerSettings = CMakeCoverageUtil.getMostRelevantCompilerSettings(configuration)
                                               ?: return null
    val compilerKind: OCCompilerKind? = compilerSettings.compilerKind
    val compilerExecutable = compilerSettings.compilerExecutable
    val compilerWorkingDirectory: File? = compilerSettings.compilerWorkingDir
    // Only Clang, Apple Clang and GCC are queried. Other kinds, or settings missing an executable
    // or working directory, fall through to the log line and return null.
    if ((compilerKind == ClangCompilerKind || compilerKind == AppleClangCompilerKind || compilerKind == GCCCompilerKind) && compilerExecutable != null && compilerWorkingDirectory != null) {
      val compiler: GCCCompiler = GCCCompiler(compilerExecutable, compilerWorkingDirectory, environment, TempFilesPool.INSTANCE)
      val version = compiler.readVersion(VERSION_PATTERN.toPattern())
      if (version != null) {
        // The string from readVersion is parsed again with the same pattern to turn it into a
        // Version.
        return VersionUtil.parseVersion(version, VERSION_PATTERN.toPattern())
      }
    }
    getCidrCoverageLog().info("Cannot get compiler version: compilerExecutable/compilerWorkingDirectory is not found or it's not clang/gcc")
    return null
  }

  companion object {
    /**
     * Lazily skips any prefix and captures the first run of two or three dot-separated numbers on
     * a line. In "clang version 15.0.7 (x)" group 1 is "15.0.7", and "9.4" also matches because
     * the second dot and third number are optional.
     */
    @JvmField
    val VERSION_PATTERN: Regex = Regex("""^.*?([\d]+\.[\d]+\.?[\d]*).*""", RegexOption.MULTILINE)
  }
}
