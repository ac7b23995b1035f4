// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.rt.coverage.data.ProjectData
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.gcov.GCovCoverageComposer
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageComposer
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.system.HostMachine
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.text.MessageFormat
import java.util.ResourceBundle
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

@get:JvmName("coverageLog")
val cidrCoverageLog = Logger("#coverage")

fun getCidrCoverageLog() = cidrCoverageLog

object CidrCoverageBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.CidrCoverageBundle").getString(key), *params)
}

/** The coverage settings shared by all coverage tools. */
class CidrCoverageSettings {
  var branchCoverage = false

  companion object {
    @get:JvmName("instance")
    val instance: CidrCoverageSettings get() = service()

    @JvmStatic
    fun getInstance(): CidrCoverageSettings = service()
  }
}

/** A balloon that was shown; [activateLink] does what a click on its link does. */
class Balloon(val message: String, val type: MessageType, private val listener: HyperlinkListener?) {
  fun activateLink() = listener?.hyperlinkUpdate(HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null))
}

object CidrCoverageUtil {
  val balloons = mutableListOf<Balloon>()

  /** Prints "[TYPE] message" and keeps the balloon. */
  @JvmStatic
  fun showBalloon(message: String, type: MessageType, listener: HyperlinkListener?, project: Project) {
    // The project argument is ignored here, and the message only goes to standard output and to
    // balloons, not to a balloon shown in the project's window.
    println("[$type] $message")
    balloons += Balloon(message, type, listener)
  }

  /** Deletes the files in [dir] (and below it when [recursive]) whose names end with one of [extensions]. */
  @JvmStatic
  fun deleteFilesWithExtensionsInBatchMode(host: HostMachine, dir: Path, recursive: Boolean, vararg extensions: String) =
    filesWithExtensions(dir, recursive, *extensions).forEach(Files::delete)

  @JvmStatic
  fun getRunConfiguration(suite: CoverageSuite?): RunConfiguration? = suite?.configuration

  @JvmStatic
  fun getEnvironment(suite: CoverageSuite?): CidrToolEnvironment? = suite?.environment

  /**
   * This reads only the local file system, so the HostMachine that
   * deleteFilesWithExtensionsInBatchMode and getGCovOrGCDAFiles take is ignored, whereas the
   * host's versions reach the files through that machine.
   */
  internal fun filesWithExtensions(dir: Path, recursive: Boolean, vararg extensions: String): List<Path> =
    if (!Files.isDirectory(dir)) emptyList()
    else Files.walk(dir, if (recursive) Int.MAX_VALUE else 1).use { paths ->
      paths.filter { path -> Files.isRegularFile(path) && extensions.any { path.fileName.toString().endsWith(it) } }.toList()
    }
}

/** Prepares and collects one kind of coverage data around a run. */
abstract class CidrCoverageComposer(val coverageRunnerId: String) {
  open fun beforeProcessExecution(configuration: CidrRunConfiguration<*, *>, environment: CidrToolEnvironment,
                                  cmdLine: GeneralCommandLine, context: ConfigurationExtensionContext, indicator: ProgressIndicator) {}

  open fun afterProcessTerminated(configuration: CidrRunConfiguration<*, *>, environment: CidrToolEnvironment,
                                  event: ProcessEvent, context: ConfigurationExtensionContext, indicator: ProgressIndicator) {}

  companion object {
    private val EP_NAME = ExtensionPointName<CidrCoverageComposer>("cidr.coverage.composer")

    /** The host's gcov and LLVM composers, then the registered ones. */
    @JvmStatic
    val allComposers: List<CidrCoverageComposer>
      get() = listOf(ExtensionPointName.instanceOf(GCovCoverageComposer::class.java),
                     ExtensionPointName.instanceOf(LLVMCoverageComposer::class.java)) + EP_NAME.extensionList
  }
}

abstract class CidrDefaultCoverageComposerRunner {
  abstract fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean
  abstract fun onBeforeProcessExecution(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment,
                                        cmdLine: GeneralCommandLine, context: ConfigurationExtensionContext, indicator: ProgressIndicator)
  abstract fun onProcessTerminated(configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment,
                                   event: ProcessEvent, context: ConfigurationExtensionContext, indicator: ProgressIndicator)
  abstract fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment): Boolean
  abstract fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>, environment: CidrToolEnvironment,
                                  indicator: ProgressIndicator)

  companion object {
    private val EP_NAME = ExtensionPointName<CidrDefaultCoverageComposerRunner>("cidr.coverage.composerRunner")

    @JvmStatic
    fun getInstance(configuration: CidrRunConfiguration<*, *>) = EP_NAME.extensionList.firstOrNull { it.isApplicableFor(configuration) }
  }
}

abstract class CidrCoverageDataFileProvider {
  abstract fun isAvailable(configuration: RunConfiguration, coverageRunnerId: String): Boolean
  abstract fun getLocalCoverageDataPath(configuration: RunConfiguration): String?
  abstract fun isCoverageDataExist(configuration: RunConfiguration, environment: CidrToolEnvironment): Boolean
  abstract fun deleteCoverageData(configuration: RunConfiguration, environment: CidrToolEnvironment)

  companion object {
    private val EP_NAME = ExtensionPointName<CidrCoverageDataFileProvider>("cidr.coverage.dataFileProvider")

    @JvmStatic
    fun getInstance(configuration: RunConfiguration, coverageRunnerId: String) =
      EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration, coverageRunnerId) }
  }
}

abstract class CidrCoverageEngine : CoverageEngine() {
  abstract fun getCoverageRunner(): CoverageRunner
}

/** The host's coverage runners: a run's data file loads when it exists. */
abstract class CidrCoverageRunner(private val id: String) : CoverageRunner() {
  override fun getPresentableName() = id
  override fun getDataFileExtension() = ""
  override fun getId() = id
  override fun acceptsCoverageEngine(engine: CoverageEngine) = engine is CidrCoverageEngine
  override fun loadCoverageData(sessionDataFile: File, baseCoverageSuite: CoverageSuite?) =
    if (sessionDataFile.exists()) ProjectData(sessionDataFile) else null
}

abstract class CidrCoverageErrorProcessor {
  abstract fun isAvailable(configuration: RunConfiguration): Boolean

  open fun onCodeCoverageNotFound(configuration: RunConfigurationBase<*>, project: Project) {
    CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.not.found"), MessageType.ERROR, null, project)
  }

  open fun onException(exception: Exception, configuration: RunConfigurationBase<*>, project: Project) {
    CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.failed", exception.message), MessageType.ERROR, null, project)
  }

  companion object {
    private val EP_NAME = ExtensionPointName<CidrCoverageErrorProcessor>("cidr.coverage.errorProcessor")

    @JvmStatic
    fun getInstance(configuration: RunConfiguration) = EP_NAME.extensionList.firstOrNull { it.isAvailable(configuration) }
  }
}

abstract class CidrCoverageViewExtensionProvider {
  abstract fun create(project: Project, suiteBundle: CoverageSuitesBundle, sourceFileExtensions: Collection<String?>): CoverageViewExtension

  companion object {
    val EP_NAME = ExtensionPointName<CidrCoverageViewExtensionProvider>("cidr.coverage.viewExtensionProvider")
  }
}

/** A coverage view whose tree follows the folders of [workspace]. */
abstract class CidrDirectoryCoverageViewExtension(
  project: Project,
  suiteBundle: CoverageSuitesBundle,
  sourceFileExtensions: Collection<String?>
) : CoverageViewExtension(project) {
  abstract val workspace: CidrWorkspace
}
