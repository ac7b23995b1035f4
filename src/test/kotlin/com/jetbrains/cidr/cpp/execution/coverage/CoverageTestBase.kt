package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A temp folder that is the CMake build folder, a new project, no balloons and the default settings. */
abstract class CoverageTestBase {
  /**
   * JUnit gives each test a new folder.
   */
  @TempDir
  lateinit var dir: Path
  val project = Project()
  val environment = CPPEnvironment()
  /**
   * This is shared static state that outlives a test, so resetHost clears it.
   */
  val balloons get() = CidrCoverageUtil.balloons

  @BeforeEach
  fun resetHost() {
    balloons.clear()
    // Loading a new default instance puts the stored tool paths back to their defaults.
    CLionCoverageSettings.instance.loadState(CLionCoverageSettings())
    CidrCoverageSettings.instance.branchCoverage = false
  }

  /** An executable script in the temp folder (or [folder]) that prints [output]. */
  fun tool(name: String, output: String = "", folder: Path = dir): Path = folder.resolve(name).also {
    Files.createDirectories(folder)
    // The output sits in single quotes, so the shell prints it as written; it must not itself
    // contain a single quote. Running the script needs /bin/sh.
    Files.writeString(it, "#!/bin/sh\necho '$output'\n")
    it.toFile().setExecutable(true)
  }

  /**
   * A CMake application built in the temp folder by the script "cc" (version 77.1.2) of [kind]; no compiler
   * settings when [kind] is null. A CTest configuration runs "ctest". Selected in the RunManager when [select].
   */
  fun cmakeApp(kind: OCCompilerKind?, switches: List<String> = emptyList(), ctest: Boolean = false, select: Boolean = true): CMakeAppRunConfiguration {
    // Every call rewrites "cc", whose version, 77.1.2, is what the version checks compare against.
    val compiler = tool("cc", "cc (fake) 77.1.2").toFile()
    // A null kind gives a null resolve configuration, so there are no compiler settings.
    val resolve = kind?.let { OCResolveConfiguration(mapOf(CLanguageKind.C to OCCompilerSettings(it, compiler, dir.toFile(), switches))) }
    val cmake = CMakeConfiguration(dir.toFile())
    val configuration = if (ctest) CMakeTestRunConfiguration(project, "app", resolve, cmake, dir.resolve("ctest").toFile())
                        else CMakeAppRunConfiguration(project, "app", resolve, cmake, dir.resolve("app").toFile())
    if (select) RunManager.getInstance(project).run {
      // The configuration is both added and selected, because the generation folder is found only
      // through the selected one.
      selectedConfiguration = RunnerAndConfigurationSettings(configuration).also { addConfiguration(it) }
    }
    return configuration
  }

  /**
   * The !! fails when the configuration has no compiler settings.
   */
  fun switches(configuration: CMakeAppRunConfiguration) =
    CMakeCoverageUtil.getMostRelevantCompilerSettings(configuration)!!.compilerSwitches
}
