// The example: the host's part of a coverage run for a CMake build folder, or the coverage settings page.
// Start: mvn -q compile exec:java -Dexec.args="<build folder> <program> <compiler>", or -Dexec.args=settings
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageOptionsConfigurable
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.coverage.CLionCoverageSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.execution.coverage.CidrCoverageErrorProcessor
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import com.jetbrains.cidr.execution.coverage.CidrDefaultCoverageComposerRunner
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import java.io.File

/**
 * With the single argument "settings", main shows the settings dialog and prints what was stored.
 * Otherwise it needs exactly three paths and runs one coverage session in a fixed order: delete
 * old data, prepare the command line, run the program, report termination, then either load the
 * data or hand the missing data to the error processor.
 */
fun main(args: Array<String>) {
  val project = Project()
  // singleOrNull is null unless there is exactly one argument, so "settings" together with other
  // arguments falls through to the require below and fails there.
  if (args.singleOrNull() == "settings") {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, CoverageOptionsConfigurable::class.java)
    val paths = CLionCoverageSettings.instance
    println("Stored: gcov='${paths.gcovExecutablePath}' llvm-cov='${paths.llvmCovExecutablePath}' " +
            "llvm-profdata='${paths.llvmProfdataExecutablePath}' branch coverage=${CidrCoverageSettings.instance.branchCoverage}")
    return
  }
  require(args.size == 3) { "arguments: <CMake build folder> <program> <compiler>, or settings" }
  // Destructuring takes the first three files, which the require above guarantees exist;
  // absoluteFile resolves relative paths against the current working folder.
  val (buildDir, program, compiler) = args.map { File(it).absoluteFile }
  // The compiler kind is picked by a substring of the file name, e.g. "clang++" gives Clang while
  // "g++" or "cc" gives GCC. One settings object serves both C and C++.
  val compilerSettings = OCCompilerSettings(if ("clang" in compiler.name) ClangCompilerKind else GCCCompilerKind, compiler, buildDir)
  val configuration = CMakeAppRunConfiguration(project, program.name,
    OCResolveConfiguration(mapOf(CLanguageKind.C to compilerSettings, CLanguageKind.CPP to compilerSettings)),
    CMakeConfiguration(buildDir), program)
  // The configuration must also be selected: without a selected configuration the runner sees no
  // generation folder, so it neither finds nor deletes coverage data (see ComposerRunnerTest).
  // findConfigurationByName returns the first settings with that name, which here is the one just
  // added.
  RunManager.getInstance(project).run {
    addConfiguration(RunnerAndConfigurationSettings(configuration))
    selectedConfiguration = findConfigurationByName(configuration.name)
  }

  // Only engines of the CIDR kind are considered, and the first that accepts the configuration
  // wins. return println(...) ends main, because println returns Unit.
  val engine = CoverageEngine.EP_NAME.extensionList.filterIsInstance<CidrCoverageEngine>().firstOrNull { it.isApplicableTo(configuration) }
               ?: return println("No registered coverage engine applies to '${configuration.name}'")
  // The lookup is null for configurations that are not CMake applications, so this also guards the
  // runner calls below.
  val runner = CidrDefaultCoverageComposerRunner.getInstance(configuration)
               ?: return println("No registered coverage runner applies to '${configuration.name}'")
  val environment = CPPEnvironment()
  val context = ConfigurationExtensionContext()
  val indicator = ProgressIndicator()

  // Old files are removed first because isCoverageDataExist only looks for files, and leftovers
  // from an earlier run would otherwise count as this run's data.
  runner.deleteCoverageData(configuration, environment, indicator)
  val commandLine = GeneralCommandLine(program.path).withWorkDirectory(buildDir.path)
  // The composers may adjust commandLine, so this call has to come before runProcess. If the
  // indicator is cancelled, it throws ProcessCanceledException.
  runner.onBeforeProcessExecution(configuration, environment, commandLine, context, indicator)
  println("Running $commandLine")
  val output = environment.hostMachine.runProcess(commandLine, 60_000)
  print(output.stdout)
  // The process's exit code is passed on. This hook is where tool versions are compared with the
  // compiler and where mismatch balloons appear.
  runner.onProcessTerminated(configuration, environment, ProcessEvent(output.exitCode), context, indicator)

  // The runner loads coverage-<name>.json when that file exists, and otherwise treats the build
  // folder itself as the data; it returns null when the suite has no configuration, which prints
  // "null" here.
  if (runner.isCoverageDataExist(configuration, environment)) {
    val data = engine.getCoverageRunner().loadCoverageData(buildDir, CoverageSuite(configuration, environment))
    println("Coverage data loaded from ${data?.dataFile}")
  }
  else {
    // When no data was produced, the error processor shows a balloon that can offer to fix the
    // compiler flags. The safe call skips this step if no processor applies.
    CidrCoverageErrorProcessor.getInstance(configuration)?.onCodeCoverageNotFound(configuration, project)
  }
}
