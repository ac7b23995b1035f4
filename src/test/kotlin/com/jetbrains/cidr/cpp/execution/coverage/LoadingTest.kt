/*
 * Tests the loading side: the single registered coverage engine, a CMakeCoverageEngine, and which
 * configurations it accepts; which data file its runner picks; and that the coverage view
 * extension uses the project's CMake workspace.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.CoverageSuitesBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.coverage.CidrCoverageViewExtensionProvider
import com.jetbrains.cidr.execution.coverage.CidrDirectoryCoverageViewExtension
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoadingTest : CoverageTestBase() {
  /**
   * single() fails the whole class unless exactly one engine is registered, and the cast fails if
   * that engine is of another type.
   */
  private val engine = CoverageEngine.EP_NAME.extensionList.single() as CMakeCoverageEngine

  @Test
  fun `the engine applies to CMake applications built with GCC or the Clang family`() {
    for (kind in listOf(GCCCompilerKind, ClangCompilerKind, AppleClangCompilerKind, ClangClCompilerKind)) {
      // Applicability is checked on configurations that are not selected, so selection plays no
      // part in it.
      assertTrue(engine.isApplicableTo(cmakeApp(kind, select = false)))
    }
    // An unknown compiler kind and a configuration that is not a CMake application are both
    // rejected.
    assertFalse(engine.isApplicableTo(cmakeApp(object : OCCompilerKind {}, select = false)))
    assertFalse(engine.isApplicableTo(object : OCRunConfiguration<Any, CidrBuildTarget<Any>>(project, "other", "Other", null) {}))
  }

  @Test
  fun `the runner loads the LLVM JSON when it exists, else the session's gcov data`() {
    val configuration = cmakeApp(ClangCompilerKind)
    val runner = engine.getCoverageRunner()
    val suite = CoverageSuite(configuration, environment)
    // Without a JSON file, the data file is the session folder itself.
    assertEquals(dir.toFile(), runner.loadCoverageData(dir.toFile(), suite)!!.dataFile)

    val json = Files.writeString(dir.resolve("coverage-app.json"), "{}")
    // Once coverage-app.json exists, it is returned even when the suite has no environment;
    // without a configuration the result is null.
    assertEquals(json.toFile(), runner.loadCoverageData(dir.toFile(), suite)!!.dataFile)
    assertEquals(json.toFile(), runner.loadCoverageData(dir.toFile(), CoverageSuite(configuration, null))!!.dataFile)
    assertNull(runner.loadCoverageData(dir.toFile(), CoverageSuite(null, environment)))
  }

  @Test
  fun `the coverage view follows the project's CMake workspace`() {
    val provider = CidrCoverageViewExtensionProvider.EP_NAME.extensionList.single()
    // The cast fails unless the provider builds a directory view.
    val view = provider.create(project, CoverageSuitesBundle(emptyList()), listOf("c")) as CidrDirectoryCoverageViewExtension
    assertSame(CMakeWorkspace.getInstance(project), view.workspace)
  }
}
