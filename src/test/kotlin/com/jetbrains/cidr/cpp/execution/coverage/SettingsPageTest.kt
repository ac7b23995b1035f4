/*
 * Tests the coverage settings page that CoverageOptionsConfigurable builds by stacking every
 * registered options page: three path fields with labels and one branch-coverage checkbox. reset
 * copies the stored values into the fields, isModified compares fields with the stored values, and
 * apply writes them back. The last test checks that loadState copies values into the shared
 * instance.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptionsConfigurable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsPageTest : CoverageTestBase() {
  private val paths = CLionCoverageSettings.instance

  /**
   * Walks the component tree depth-first, the component before its children, so matches come in
   * layout order. That order is what makes fields[0], fields[1] and fields[2] the gcov, llvm-cov
   * and llvm-profdata fields.
   */
  private fun <T> Component.all(cls: Class<T>): List<T> =
    listOfNotNull(if (cls.isInstance(this)) cls.cast(this) else null) + (this as? Container)?.components.orEmpty().flatMap { it.all(cls) }

  @Test
  fun `the page shows the stored settings, stores what is typed and resets`() {
    paths.gcovExecutablePath = "/opt/gcov"
    CidrCoverageSettings.instance.branchCoverage = true
    val configurable = CoverageOptionsConfigurable()
    val page = configurable.createComponent()
    // createComponent alone leaves the fields unfilled; reset is what loads the stored values into
    // them.
    configurable.reset()

    assertTrue(page.all(JLabel::class.java).map { it.text }.containsAll(listOf("gcov:", "llvm-cov:", "llvm-profdata:")))
    val fields = page.all(TextFieldWithBrowseButton::class.java).map { it.textField }
    val branches = page.all(JCheckBox::class.java).single()
    assertEquals(listOf("/opt/gcov", "", ""), fields.map { it.text })
    assertTrue(branches.isSelected)
    assertFalse(configurable.isModified())

    // The fields that the browse buttons write into are the ones that are stored.
    fields[0].text = ""
    // The trailing space is stored exactly as typed, as the assertion after apply shows.
    fields[1].text = "/opt/llvm-cov "
    branches.isSelected = false
    assertTrue(configurable.isModified())
    configurable.apply()
    assertEquals(listOf("", "/opt/llvm-cov ", ""), listOf(paths.gcovExecutablePath, paths.llvmCovExecutablePath, paths.llvmProfdataExecutablePath))
    assertFalse(CidrCoverageSettings.instance.branchCoverage)
    assertFalse(configurable.isModified())

    // Changing the stored value while the page is open makes the page modified; reset copies the
    // value into the field again.
    paths.llvmProfdataExecutablePath = "/opt/llvm-profdata"
    assertTrue(configurable.isModified())
    configurable.reset()
    assertEquals("/opt/llvm-profdata", fields[2].text)
    assertFalse(configurable.isModified())
  }

  @Test
  fun `loadState copies a loaded state into the service instance`() {
    val loaded = CLionCoverageSettings().apply { gcovExecutablePath = "/a"; llvmCovExecutablePath = "/b"; llvmProfdataExecutablePath = "/c" }
    // The values must afterwards be readable through CLionCoverageSettings.instance, so loadState
    // copies the state in rather than keeping the passed object apart.
    paths.loadState(loaded)
    assertEquals(listOf("/a", "/b", "/c"), listOf(CLionCoverageSettings.instance.gcovExecutablePath,
      CLionCoverageSettings.instance.llvmCovExecutablePath, CLionCoverageSettings.instance.llvmProfdataExecutablePath))
  }
}
