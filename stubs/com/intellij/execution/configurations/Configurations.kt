// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project
import java.io.File

class ConfigurationType(val id: String)

interface RunConfiguration {
  val name: String
  val project: Project
  val type: ConfigurationType
}

abstract class RunConfigurationBase<T>(override val project: Project, override val name: String, typeId: String) : RunConfiguration {
  override val type = ConfigurationType(typeId)
}

/** An executable with its parameters, work folder and environment; prints as its command line. */
class GeneralCommandLine(val exePath: String?) {
  val parametersList = mutableListOf<String>()
  val environment = mutableMapOf<String, String>()
  var workDirectory: File? = null
    private set

  fun withParameters(vararg parameters: String) = withParameters(parameters.toList())

  fun withParameters(parameters: List<String>) = apply { parametersList += parameters }

  fun withWorkDirectory(path: String?) = apply { workDirectory = path?.let(::File) }

  override fun toString() = (listOf(exePath) + parametersList).joinToString(" ")
}

object PathEnvironmentVariableUtil {
  /** The first executable file named [fileBaseName] in the folders of PATH. */
  @JvmStatic
  fun findInPath(fileBaseName: String): File? =
    System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
      .map { File(it, fileBaseName) }.firstOrNull { it.isFile && it.canExecute() }
}
