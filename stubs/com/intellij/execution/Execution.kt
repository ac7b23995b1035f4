// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class ExecutionException(message: String) : Exception(message)

class ExecutionTarget(val id: String)

class Executor(val id: String)

class ExecutorRegistry {
  /**
   * Only the Coverage executor exists in this stub. The IDE also registers Run, Debug and others.
   */
  private val executors = listOf(Executor("Coverage"))

  fun getExecutorById(id: String): Executor? = executors.firstOrNull { it.id == id }

  companion object {
    @JvmStatic
    fun getInstance(): ExecutorRegistry = service()
  }
}

/** The project's one execution target. */
class ExecutionTargetManager(project: Project) {
  val activeTarget = ExecutionTarget("local")

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ExecutionTargetManager = project.getService(ExecutionTargetManager::class.java)
  }
}

class RunnerAndConfigurationSettings(val configuration: RunConfiguration)

/** The run configurations added to the project, and the selected one. */
class RunManager(project: Project) {
  private val allSettings = mutableListOf<RunnerAndConfigurationSettings>()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    allSettings += settings
  }

  fun findConfigurationByName(name: String?): RunnerAndConfigurationSettings? =
    allSettings.firstOrNull { it.configuration.name == name }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java)
  }
}
