// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.system

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** This machine. */
class HostMachine {
  val isRemote = false

  fun getPath(path: String): Path = Path.of(path)

  /** Runs [commandLine] for its standard output; a process still running after [timeoutMs] is killed and gets exit code -1. */
  fun runProcess(commandLine: GeneralCommandLine, timeoutMs: Int): ProcessOutput {
    val builder = ProcessBuilder(listOf(commandLine.exePath) + commandLine.parametersList).directory(commandLine.workDirectory)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
    builder.environment().putAll(commandLine.environment)
    val process = try {
      builder.start()
    }
    catch (e: IOException) {
      throw ExecutionException("Cannot run $commandLine: ${e.message}")
    }
    val stdout = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    val exitCode = if (process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) process.exitValue() else -1.also { process.destroyForcibly() }
    return ProcessOutput(stdout.get(), exitCode)
  }
}
