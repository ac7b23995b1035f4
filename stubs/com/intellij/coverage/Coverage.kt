// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.psi.PsiFile
import com.intellij.rt.coverage.data.ProjectData
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A page of the coverage settings, registered as coverageOptions. */
abstract class CoverageOptions : Configurable {
  companion object {
    val EP_NAME = ExtensionPointName<CoverageOptions>("com.intellij.coverageOptions")
  }
}

/** The coverage settings: every registered coverage options page, one under the other. */
class CoverageOptionsConfigurable : Configurable {
  private val pages = CoverageOptions.EP_NAME.extensionList

  override fun createComponent(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    pages.forEach { page -> page.createComponent()?.let { add(it) } }
  }

  override fun isModified() = pages.any { it.isModified() }

  override fun apply() = pages.forEach { it.apply() }

  override fun reset() = pages.forEach { it.reset() }
}

abstract class CoverageEngine {
  abstract fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean
  abstract fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean
  abstract fun getPresentableText(): String

  companion object {
    val EP_NAME = ExtensionPointName<CoverageEngine>("com.intellij.coverageEngine")
  }
}

abstract class CoverageRunner {
  abstract fun getPresentableName(): String
  abstract fun getDataFileExtension(): String
  abstract fun getId(): String
  abstract fun acceptsCoverageEngine(engine: CoverageEngine): Boolean
  abstract fun loadCoverageData(sessionDataFile: File, baseCoverageSuite: CoverageSuite?): ProjectData?

  companion object {
    @JvmStatic
    fun <T : CoverageRunner> getInstance(runnerClass: Class<T>): T = ExtensionPointName.instanceOf(runnerClass)
  }
}

/** A coverage run: the configuration that ran and its environment. */
class CoverageSuite(val configuration: RunConfiguration?, val environment: CidrToolEnvironment?)

/**
 * This stub drops the suites. The IDE's bundle keeps them and returns them from getSuites.
 */
class CoverageSuitesBundle(suites: List<CoverageSuite>)
