/*
 * Tests the coverage error processor: which balloon appears when a run leaves no data or throws,
 * and what the balloon's link does. The link replaces the compiler switches with the coverage
 * flags of the compiler family, then reruns, or adds an INFO balloon asking for a manual run when
 * a rerun is not possible. The switches helper from the base class reads the result back from the
 * most relevant compiler settings.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.ExecutionException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageErrorProcessor
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.awt.HeadlessException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ErrorProcessorTest : CoverageTestBase() {
  /**
   * GCC's coverage flag and Clang's pair of LLVM flags: the link writes one of these sets in place
   * of the other.
   */
  private val gccOptions = listOf("--coverage")
  private val llvmOptions = listOf("-fprofile-instr-generate", "-fcoverage-mapping")

  private fun notFound(configuration: CMakeAppRunConfiguration) =
    CidrCoverageErrorProcessor.getInstance(configuration)!!.onCodeCoverageNotFound(configuration, project)

  private fun shown() = balloons.map { it.type to it.message }

  /**
   * Builds the expected (type, text) pair from the bundle, so the comparison does not depend on
   * the message wording.
   */
  private fun error(key: String, vararg params: Any?) = MessageType.ERROR to CidrCoverageBundle.message(key, *params)

  @Test
  fun `missing data gives a balloon whose link puts the GCC flags in place of the LLVM ones and reruns with coverage`() {
    // -O2 must survive while the LLVM flags are swapped for GCC's, keeping -O2 first.
    val configuration = cmakeApp(GCCCompilerKind, switches = listOf("-O2") + llvmOptions)
    notFound(configuration)
    assertEquals(listOf(error("coverage.not.found.auto.fix")), shown())
    balloons.single().activateLink()
    assertEquals(listOf("-O2") + gccOptions, switches(configuration))
    // The configuration is selected, so the link reruns it, and no manual-run balloon is added.
    assertEquals(1, balloons.size)
  }

  @Test
  fun `the Clang family gets the LLVM flags, and a configuration that cannot be rerun asks for a manual run`() {
    // Not selected, so the link cannot rerun and ends with the INFO manual-run balloon.
    val configuration = cmakeApp(ClangCompilerKind, switches = gccOptions, select = false)
    notFound(configuration)
    balloons.single().activateLink()
    assertEquals(llvmOptions, switches(configuration))
    assertEquals(MessageType.INFO to CidrCoverageBundle.message("coverage.auto.fix.manual.execution"), shown().last())
  }

  @Test
  fun `CTest built with the LLVM flags gets the CTest message, the GCC flags and a manual run`() {
    // For CTest, Clang with LLVM flags still gets the GCC flag, with a message of its own and a
    // manual run even though the configuration is selected.
    val configuration = cmakeApp(ClangCompilerKind, switches = llvmOptions, ctest = true)
    notFound(configuration)
    assertEquals(listOf(error("coverage.not.found.ctest.fix")), shown())
    balloons.single().activateLink()
    assertEquals(gccOptions, switches(configuration))
    assertEquals(MessageType.INFO to CidrCoverageBundle.message("coverage.auto.fix.manual.execution"), shown().last())
  }

  @Test
  fun `no installer or flags already there give the generic message, a failed install its own balloon`() {
    // A compiler kind without an installer, and GCC whose flags are already in place, both get the
    // generic message with no fix.
    notFound(cmakeApp(object : OCCompilerKind {}))
    notFound(cmakeApp(GCCCompilerKind, switches = gccOptions))
    assertEquals(listOf(error("coverage.not.found"), error("coverage.not.found")), shown())

    balloons.clear()
    // Without compiler settings the fix is still offered, but following the link adds the failure
    // balloon.
    notFound(cmakeApp(null, ctest = true))
    balloons.single().activateLink()
    assertEquals(listOf(error("coverage.not.found.auto.fix"), error("coverage.auto.fix.failed")), shown())
  }

  @Test
  fun `an ExecutionException gets a balloon whose link opens the coverage settings`() {
    val configuration = cmakeApp(GCCCompilerKind)
    val processor = CidrCoverageErrorProcessor.getInstance(configuration)!!
    processor.onException(ExecutionException("gcov failed"), configuration, project)
    processor.onException(IllegalStateException("broken"), configuration, project)
    // An ExecutionException's message is put in the balloon with a configure link, while any other
    // exception gives the generic failure message with its text.
    assertEquals(listOf(error("coverage.message.with.configure", "gcov failed"), error("coverage.failed", "broken")), shown())
    // Headless, the settings dialog cannot be shown: the link gets as far as opening it.
    val opening = assertThrows<HeadlessException> { balloons.first().activateLink() }
    // The stack trace must pass through ShowSettingsUtil, which shows that the link reached the
    // dialog call.
    assertTrue(opening.stackTrace.any { it.className == ShowSettingsUtil::class.java.name })

    balloons.clear()
    val ctest = cmakeApp(ClangCompilerKind, switches = llvmOptions, ctest = true)
    // For CTest with LLVM flags, an ExecutionException gets the CTest fix message instead of the
    // configure one.
    processor.onException(ExecutionException("llvm-cov failed"), ctest, project)
    assertEquals(listOf(error("coverage.not.found.ctest.fix")), shown())
  }
}
