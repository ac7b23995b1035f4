/*
 * Tests how coverage tools are located. gcov and the LLVM tools are looked up beside the compiler
 * under names suffixed with the compiler's version, and a path set in the settings takes
 * precedence over that search. CoverageToolFinder tries the given folder, then PATH, and on WSL
 * falls back to an assumed path. Per-file gcov command lines get --long-file-names and, with
 * branch coverage on, -a -b -c.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.openapi.util.Version
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageToolProvider
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageToolsProvider
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ToolFinderTest : CoverageTestBase() {
  @Test
  fun `gcov is found beside the compiler by the compiler's version, and the per-file command follows it`() {
    val configuration = cmakeApp(GCCCompilerKind)
    tool("gcov")
    // With both gcov and gcov-77.1 present, the major.minor name is chosen for compiler 77.1.2.
    tool("gcov-77.1")
    val provider = GCovCoverageToolProvider.getInstance(configuration)!!

    assertEquals("$dir/gcov-77.1", provider.createCommandLine(configuration, environment).toString())
    // The per-file form adds the file and --long-file-names, and it uses the given work folder.
    val perFile = provider.createCommandLine("main.gcda", "/work", configuration, environment)!!
    assertEquals("$dir/gcov-77.1 main.gcda --long-file-names", perFile.toString())
    assertEquals(File("/work"), perFile.workDirectory)
    CidrCoverageSettings.instance.branchCoverage = true
    assertEquals("$dir/gcov-77.1 main.gcda --long-file-names -a -b -c",
                 provider.createCommandLine("main.gcda", "/work", configuration, environment).toString())
  }

  @Test
  fun `Clang gets llvm-cov with its gcov subcommand, and LLVM data the LLVM tools`() {
    val clang = cmakeApp(ClangCompilerKind)
    // llvm-cov is found under the major version alone and llvm-profdata under the full version, so
    // several suffix lengths are tried. For Clang, gcov data is read through llvm-cov's gcov
    // subcommand.
    tool("llvm-cov-77")
    tool("llvm-profdata-77.1.2")
    assertEquals("$dir/llvm-cov-77 gcov main.gcda --long-file-names",
                 GCovCoverageToolProvider.getInstance(clang)!!.createCommandLine("main.gcda", "/work", clang, environment).toString())

    val apple = cmakeApp(AppleClangCompilerKind)
    val llvm = LLVMCoverageToolsProvider.getInstance(apple)!!
    assertEquals("$dir/llvm-cov-77", llvm.createCovCommand(apple, environment).toString())
    assertEquals("$dir/llvm-profdata-77.1.2", llvm.createProfdataCommand(apple, environment).toString())
  }

  @Test
  fun `the user's path wins over the search`() {
    tool("gcov")
    tool("llvm-profdata")
    // These paths are used even though tools of the same names sit beside the compiler.
    CLionCoverageSettings.instance.gcovExecutablePath = "/my/gcov"
    CLionCoverageSettings.instance.llvmProfdataExecutablePath = "/my/llvm-profdata"
    val gcc = cmakeApp(GCCCompilerKind)
    assertEquals("/my/gcov", GCovCoverageToolProvider.getInstance(gcc)!!.createCommandLine(gcc, environment).toString())
    val clang = cmakeApp(ClangCompilerKind)
    assertEquals("/my/llvm-profdata", LLVMCoverageToolsProvider.getInstance(clang)!!.createProfdataCommand(clang, environment).toString())
  }

  @Test
  fun `the compiler's folder comes before PATH, WSL gets an assumed path, else there is no command line`() {
    tool("sh", folder = dir.resolve("bin"))
    // The tool is found in the given folder, which is searched before PATH.
    assertEquals("$dir/bin/sh", CoverageToolFinder("sh", null, null, "$dir/bin", environment).commandLine.toString())

    // Found nowhere and not on WSL, so there is no command line at all.
    assertNull(CoverageToolFinder("no-such-tool", Version(77, 1, 2), null, dir.toString(), environment).commandLine)
    val wsl = CPPEnvironment(CPPToolSet(isWSL = true))
    // On WSL a missing tool is assumed to be in the given folder, or in /usr/bin when no folder is
    // given.
    assertEquals("/wsl/bin/no-such-tool", CoverageToolFinder("no-such-tool", null, "", "/wsl/bin", wsl).commandLine.toString())
    assertEquals("/usr/bin/no-such-tool", CoverageToolFinder("no-such-tool", null, null, null, wsl).commandLine.toString())
  }

  @Test
  fun `xcrun gets the tool's name once, however often the command line is asked for`() {
    // Reading commandLine twice still yields one "llvm-cov" parameter, so the tool name is not
    // appended on every read.
    val xcrun = CoverageToolFinder("llvm-cov", null, "/usr/bin/xcrun", null, environment)
    assertEquals("/usr/bin/xcrun llvm-cov", xcrun.commandLine.toString())
    assertEquals("/usr/bin/xcrun llvm-cov", xcrun.commandLine.toString())
  }
}
