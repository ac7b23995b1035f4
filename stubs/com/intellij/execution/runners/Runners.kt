// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.execution.runners

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings

class ExecutionEnvironment(
  val executor: Executor? = null,
  val settings: RunnerAndConfigurationSettings? = null,
  val target: ExecutionTarget? = null
) {
  var executionId = 0L
  val runner = ProgramRunner()

  fun assignNewExecutionId(): Long {
    executionId = ++lastExecutionId
    return executionId
  }

  companion object {
    private var lastExecutionId = 0L
  }
}

class ExecutionEnvironmentBuilder(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
  private var target: ExecutionTarget? = null

  fun target(target: ExecutionTarget?) = apply { this.target = target }

  fun build() = ExecutionEnvironment(executor, settings, target)
}

/**
 * createEnvironment here always returns a builder, unlike the IDE's version, which returns null
 * when no runner can run the settings with the executor.
 */
object ExecutionUtil {
  @JvmStatic
  fun createEnvironment(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder? =
    ExecutionEnvironmentBuilder(executor, settings)
}

/** Starts a run; here it says what it starts. */
class ProgramRunner {
  /**
   * This stub only prints a line naming the configuration, executor, target and execution id,
   * while the IDE's runner actually starts the configuration.
   */
  fun execute(environment: ExecutionEnvironment) = println(
    "Starting '${environment.settings?.configuration?.name}' with the ${environment.executor?.id} executor " +
    "on ${environment.target?.id} (execution ${environment.executionId})"
  )
}
