/*
 * Reacts to coverage failures in CMake application configurations. It first tries to offer,
 * through an error balloon link, to install coverage build options, and falls back to the base
 * processor or a generic error balloon otherwise. When the installer succeeds, a callback reruns
 * the configuration under the Coverage executor. CTest configurations, or a failed rerun, instead
 * get an info balloon asking for a manual run. The processor keeps no state between calls.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptionsConfigurable
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageErrorProcessor
import com.jetbrains.cidr.execution.coverage.cidrCoverageLog
import com.jetbrains.cidr.execution.coverage.CidrCoverageUtil
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration

import javax.swing.event.HyperlinkEvent

import org.jetbrains.annotations.Nls

class CMakeCoverageErrorProcessor : CidrCoverageErrorProcessor() {
  override fun isAvailable(configuration: RunConfiguration): Boolean {
    return configuration is CMakeAppRunConfiguration
  }

  override fun onCodeCoverageNotFound(configuration: RunConfigurationBase<*>, project: Project) {
    // The auto-fix balloon takes priority. The base handling runs only when no installer applies.
    if (tryInstallCoverageOptions(getFixMessageOnCoverageNotFound(configuration), configuration, project)) {
      return
    }

    super.onCodeCoverageNotFound(configuration, project)
  }

  override fun onException(exception: Exception, configuration: RunConfigurationBase<*>, project: Project) {
    // Only ExecutionException gets CMake-specific handling. Any other exception goes to the base
    // processor.
    if (exception is ExecutionException) {
      // A CTest run built with the LLVM coverage switches gets the CTest-specific fix message, if
      // an installer is available.
      if (isCTestWithLLVMCodeCoverageExecution(configuration)) {
        val fixMessage = CidrCoverageBundle.message("coverage.not.found.ctest.fix")
        if (tryInstallCoverageOptions(fixMessage, configuration, project)) {
          return
        }
      }

      cidrCoverageLog.warn("Coverage failed with error", exception)
      // Generic fallback: the link in the balloon opens the coverage settings page.
      CidrCoverageUtil.showBalloon(
        CidrCoverageBundle.message("coverage.message.with.configure", exception.message),
        MessageType.ERROR,
        { e ->
          if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, CoverageOptionsConfigurable::class.java)
          }
        },
        project
      )
      // Returning here keeps the base processor from reporting the same exception again.
      return
    }

    super.onException(exception, configuration, project)
  }

  /**
   * Returns true as soon as the balloon is shown, whether or not the user ever clicks it.
   * Installation runs only on an ACTIVATED link event. If install returns false, the failure is
   * logged and a second balloon reports it. The rerun callback is handed to the installer as a
   * lambda.
   */
  private fun tryInstallCoverageOptions(
    message: String,
    configuration: RunConfigurationBase<*>,
    project: Project
  ): Boolean {
    // The installer is looked up on each call. A null installer or a false canInstall makes the
    // method return false, so the caller falls back.
    val factory = CMakeCoverageBuildOptionsInstallerFactory()
    val installer = factory.getInstaller(configuration)
    if (installer != null && installer.canInstall(configuration, project)) {
      CidrCoverageUtil.showBalloon(
        message,
        MessageType.ERROR, { e ->
          if (e.eventType == HyperlinkEvent.EventType.ACTIVATED &&
              !installer.install({ rerunCoverageCallback(configuration, project) }, configuration, project)
          ) {
            cidrCoverageLog.warn("Failed to add required flags automatically")
            CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.auto.fix.failed"), MessageType.ERROR, null, project)
          }
        }, project
      )
      return true
    }

    return false
  }

  @Nls
  private fun getFixMessageOnCoverageNotFound(configuration: RunConfigurationBase<*>): String {
    // CTest runs compiled with the LLVM switches need a different fix message from the default
    // auto-fix message.
    if (isCTestWithLLVMCodeCoverageExecution(configuration)) {
      return CidrCoverageBundle.message("coverage.not.found.ctest.fix")
    }

    return CidrCoverageBundle.message("coverage.not.found.auto.fix")
  }

  private fun isCTestWithLLVMCodeCoverageExecution(configuration: RunConfigurationBase<*>): Boolean {
    // True only for a CTest configuration that the CMakeCoverageUtil check accepts and that was
    // compiled with the LLVM coverage switches from CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS.
    return CMakeCoverageUtil.isCTestConfiguration(configuration) &&
           CidrExecutionUtil.compiledWithCompilerSwitches((configuration as OCRunConfiguration<*, *>), CMakeCoverageUtil.LLVM_COVERAGE_OPTIONS.toList())
  }

  /**
   * Runs after a successful install. CTest configurations are never rerun automatically, and both
   * they and a failed rerun get the info balloon instead.
   */
  internal fun rerunCoverageCallback(configuration: RunConfiguration, project: Project) {
    if (isCTestExecution(configuration) || !doRerunCoverageCallback(configuration, project)) {
      CidrCoverageUtil.showBalloon(CidrCoverageBundle.message("coverage.auto.fix.manual.execution"), MessageType.INFO, null, project)
    }
  }

  private fun isCTestExecution(configuration: RunConfiguration): Boolean {
    // Detects CTest here by matching the type id string exactly.
    return configuration.type.id == "CTestRunConfiguration"
  }

  private fun doRerunCoverageCallback(configuration: RunConfiguration, project: Project): Boolean {
    // Each step can fail: there may be no Coverage executor, no configuration with this name in
    // RunManager, or a null environment builder. Any of these returns false.
    val executor = ExecutorRegistry.getInstance().getExecutorById("Coverage") ?: return false
    val target = ExecutionTargetManager.getInstance(project).activeTarget
    val configurationSettings = RunManager.getInstance(project).findConfigurationByName(configuration.name) ?: return false
    ExecutionUtil.createEnvironment(executor, configurationSettings)?.target(target)?.build()?.let {
      // A throwaway ExecutionEnvironment only supplies a fresh execution id, so the rerun starts
      // as a new execution.
      it.executionId = ExecutionEnvironment().assignNewExecutionId()
      it.runner.execute(it)
      return true
    }
    return false
  }
}
