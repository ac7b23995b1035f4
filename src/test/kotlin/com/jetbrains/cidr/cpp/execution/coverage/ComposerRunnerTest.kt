/*
 * Tests the CMake coverage composer runner through its hooks: tool version checks when the process
 * ends, which configurations get a runner, finding and deleting coverage files in the generation
 * folder, and preparing composers before launch with cancellation. Each test builds an "app"
 * configuration with cmakeApp, whose fake compiler reports 77.1.2, writes fake tools into the temp
 * folder, and reads the balloons that the base class clears before each test.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrDefaultCoverageComposerRunner
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ComposerRunnerTest : CoverageTestBase() {
  /**
   * The !! is acceptable only for CMake applications, which always get a runner; the applicability
   * test below checks this.
   */
  private fun runner(configuration: CMakeAppRunConfiguration) = CidrDefaultCoverageComposerRunner.getInstance(configuration)!!

  /**
   * Simulates a process that exited with code 0, using a fresh context and indicator on each call.
   */
  private fun terminate(configuration: CMakeAppRunConfiguration) =
    runner(configuration).onProcessTerminated(configuration, environment, ProcessEvent(0), ConfigurationExtensionContext(), ProgressIndicator())

  /**
   * The expected text always names the compiler version 77.1.2 from cmakeApp's fake "cc"; tool and
   * toolVersion fill the other placeholders.
   */
  private fun mismatch(tool: String, toolVersion: String) =
    CidrCoverageBundle.message("coverage.tool.version.mismatch", tool, toolVersion, "77.1.2")

  @Test
  fun `a tool whose version differs from the compiler's gets an error balloon`() {
    val configuration = cmakeApp(GCCCompilerKind)
    // Only the patch number differs (77.1.3 against 77.1.2), yet an ERROR balloon appears, so all
    // three components are compared.
    tool("gcov", "gcov (fake) 77.1.3")
    terminate(configuration)
    assertEquals(listOf(MessageType.ERROR to mismatch("gcov", "77.1.3")), balloons.map { it.type to it.message })
  }

  @Test
  fun `agreeing or unknown versions give no balloon`() {
    val configuration = cmakeApp(GCCCompilerKind)
    tool("gcov", "gcov (fake) 77.1.2")
    terminate(configuration)
    // This script overwrites the previous one; output without a version number counts as unknown
    // and is not reported.
    tool("gcov", "gcov without a version")
    terminate(configuration)
    assertTrue(balloons.isEmpty())
  }

  @Test
  fun `LLVM tools report the first mismatch, llvm-cov before llvm-profdata`() {
    val configuration = cmakeApp(ClangCompilerKind)
    tool("llvm-cov", "LLVM version 77.1.2")
    // On the first termination llvm-cov agrees, so llvm-profdata's 76.0.1 is reported. On the
    // second, llvm-cov's "75.0" is reported as 75.0.0 while the still-wrong llvm-profdata is not:
    // checking stops at the first mismatch, and llvm-cov comes first.
    tool("llvm-profdata", "LLVM version 76.0.1")
    terminate(configuration)
    tool("llvm-cov", "LLVM version 75.0")
    terminate(configuration)
    assertEquals(listOf(mismatch("llvm-profdata", "76.0.1"), mismatch("llvm-cov", "75.0.0")), balloons.map { it.message })
  }

  @Test
  fun `the runner applies to CMake applications only`() {
    // An anonymous OCRunConfiguration is not a CMake application, so no runner is returned for it.
    val other = object : OCRunConfiguration<Any, CidrBuildTarget<Any>>(project, "other", "Other", null) {}
    assertTrue(runner(cmakeApp(GCCCompilerKind)) is CMakeCoverageComposerRunner)
    assertNull(CidrDefaultCoverageComposerRunner.getInstance(other))
  }

  @Test
  fun `coverage data is found and deleted in the generation folder`() {
    val configuration = cmakeApp(GCCCompilerKind)
    val runner = runner(configuration)
    // At this point the folder holds only the "cc" script, so nothing counts as data.
    assertFalse(runner.isCoverageDataExist(configuration, environment))
    Files.createDirectories(dir.resolve("sub"))
    Files.writeString(dir.resolve("coverage-other.json"), "{}")
    // A JSON file counts only when its name matches the configuration name "app"; a .gcda file
    // counts even when it sits in a subfolder.
    assertFalse(runner.isCoverageDataExist(configuration, environment))
    Files.writeString(dir.resolve("coverage-app.json"), "{}")
    assertTrue(runner.isCoverageDataExist(configuration, environment))
    Files.delete(dir.resolve("coverage-app.json"))
    Files.writeString(dir.resolve("sub/main.c.gcda"), "")
    assertTrue(runner.isCoverageDataExist(configuration, environment))

    for (name in listOf("sub/main.c.gcov", "sub/kept.profraw", "default.profraw", "app.profdata", "coverage-app.json", "main.c")) {
      Files.writeString(dir.resolve(name), "")
    }
    runner.deleteCoverageData(configuration, environment, ProgressIndicator())
    // Only these paths survive the deletion; the empty relative path is the temp folder itself and
    // is filtered out. default.profraw at the top is deleted while sub/kept.profraw survives, and
    // source files and the other configuration's JSON stay as well.
    assertEquals(setOf("cc", "main.c", "coverage-other.json", "sub", "sub/kept.profraw"),
                 Files.walk(dir).use { paths -> paths.map { dir.relativize(it).toString() }.filter { it.isNotEmpty() }.toList().toSet() })
    assertFalse(runner.isCoverageDataExist(configuration, environment))
  }

  @Test
  fun `without a selected CMake configuration there is no generation folder`() {
    // The configuration is not selected, so there is no generation folder: existing data is
    // neither seen nor deleted.
    val configuration = cmakeApp(GCCCompilerKind, select = false)
    Files.writeString(dir.resolve("main.c.gcda"), "")
    val runner = runner(configuration)
    assertFalse(runner.isCoverageDataExist(configuration, environment))
    runner.deleteCoverageData(configuration, environment, ProgressIndicator())
    assertTrue(Files.exists(dir.resolve("main.c.gcda")))
  }

  @Test
  fun `every composer is prepared before the run, stopping between composers once cancelled`() {
    val configuration = cmakeApp(GCCCompilerKind)
    val runner = runner(configuration)
    val commandLine = GeneralCommandLine("app")
    var checks = 0
    // Counts every cancellation check without ever cancelling. At least two checks means
    // preparation checks more than once.
    val all = object : ProgressIndicator() {
      override fun checkCanceled() = super.checkCanceled().also { checks++ }
    }
    runner.onBeforeProcessExecution(configuration, environment, commandLine, ConfigurationExtensionContext(), all)
    assertTrue(checks >= 2)

    // The first check passes because nothing is cancelled yet, and then it cancels; the exception
    // therefore proves that a later check runs between composers.
    val cancelledByFirst = object : ProgressIndicator() {
      override fun checkCanceled() {
        super.checkCanceled()
        cancel()
      }
    }
    assertThrows<ProcessCanceledException> {
      runner.onBeforeProcessExecution(configuration, environment, commandLine, ConfigurationExtensionContext(), cancelledByFirst)
    }
  }
}
