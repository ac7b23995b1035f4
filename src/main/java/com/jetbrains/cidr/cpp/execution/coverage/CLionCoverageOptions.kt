/*
 * Builds the coverage settings panel with three editable paths, for the gcov, llvm-cov and
 * llvm-profdata executables, plus a branch coverage checkbox. The tool paths are read from and
 * written to CLionCoverageSettings, while the branch flag lives in CidrCoverageSettings.
 * createComponent must run first, because isModified, apply and reset all dereference the UI
 * fields with !!. After that, isModified compares the widgets with the stored values, apply copies
 * the widgets into the settings, and reset copies the settings back into the widgets.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptions
import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.NlsSafe
import com.intellij.tools.ToolsBundle
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageSettings
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

class CLionCoverageOptions : CoverageOptions() {
  /**
   * These UI references stay null until createComponent assigns them.
   */
  private var gcovExecutableTextField: JBTextField? = null
  private var llvmCovExecutableTextField: JBTextField? = null
  private var llvmProfdataExecutableTextField: JBTextField? = null
  private var branchCoverageCheckBox: JBCheckBox? = null

  /**
   * Both settings objects are fetched once, when this options object is constructed, and reused by
   * every later method.
   */
  private val commonCoverageSettings = CidrCoverageSettings.instance
  private val clionCoverageSettings = CLionCoverageSettings.instance
  override fun createComponent(): JComponent? {
    // The fields are created before the panel so they start with the stored paths and can be
    // handed to the rows below.
    gcovExecutableTextField = createExecutableField(clionCoverageSettings.gcovExecutablePath)
    llvmCovExecutableTextField = createExecutableField(clionCoverageSettings.llvmCovExecutablePath)
    llvmProfdataExecutableTextField = createExecutableField(clionCoverageSettings.llvmProfdataExecutablePath)

    return panel {
      row {
        // The checkbox is kept from the builder so the other methods can read and set its
        // selection.
        branchCoverageCheckBox = checkBox(CidrCoverageBundle.message("show.branch.coverage.checkbox"))
          .selected(commonCoverageSettings.branchCoverage)
          .comment(CidrCoverageBundle.message("show.branch.coverage.hint"))
          .component
      }
      row(CidrCoverageBundle.message("gcov.binary.row.title")) {
        // The field is non-null here because it was assigned at the start of this method.
        createTextFieldWithBrowseButton(this, "gcov", gcovExecutableTextField!!)
      }
      row(CidrCoverageBundle.message("llvm.cov.binary.row.title")) {
        createTextFieldWithBrowseButton(this, "llvm-cov", llvmCovExecutableTextField!!)
      }
      row(CidrCoverageBundle.message("llvm.profdata.binary.row.title")) {
        createTextFieldWithBrowseButton(this, "llvm-profdata", llvmProfdataExecutableTextField!!)
      }
    }.withBorder(IdeBorderFactory.createTitledBorder(ToolsBundle.message("tools.settings")))
  }

  override fun isModified(): Boolean {
    // This returns true if any of the four values differs. The paths are compared as exact
    // strings, so "gcov " with a trailing space counts as a change from "gcov".
    return gcovExecutableTextField!!.text != clionCoverageSettings.gcovExecutablePath ||
           llvmCovExecutableTextField!!.text != clionCoverageSettings.llvmCovExecutablePath ||
           llvmProfdataExecutableTextField!!.text != clionCoverageSettings.llvmProfdataExecutablePath ||
           branchCoverageCheckBox!!.isSelected != commonCoverageSettings.branchCoverage
  }

  override fun apply() {
    clionCoverageSettings.gcovExecutablePath = gcovExecutableTextField!!.text
    clionCoverageSettings.llvmCovExecutablePath = llvmCovExecutableTextField!!.text
    clionCoverageSettings.llvmProfdataExecutablePath = llvmProfdataExecutableTextField!!.text
    // Unlike the tool paths, the branch flag is written to the common coverage settings.
    commonCoverageSettings.branchCoverage = branchCoverageCheckBox!!.isSelected
  }

  override fun reset() {
    gcovExecutableTextField!!.text = clionCoverageSettings.gcovExecutablePath
    llvmCovExecutableTextField!!.text = clionCoverageSettings.llvmCovExecutablePath
    llvmProfdataExecutableTextField!!.text = clionCoverageSettings.llvmProfdataExecutablePath
    branchCoverageCheckBox!!.isSelected = commonCoverageSettings.branchCoverage
  }

  internal fun createTextFieldWithBrowseButton(
    row: Row,
    @NlsSafe toolName: String,
    textField: JBTextField
  ): Cell<TextFieldWithBrowseButton> {
    // When the user picks a file, the listener puts its path into the given text field. The
    // description is an empty string, and the chooser allows only one file.
    val listener = BrowseFilesListener(
      textField,
      CidrCoverageBundle.message("tool.executable.path", toolName),
      "",
      FileChooserDescriptorFactory.createSingleFileDescriptor()
    )
    // The button wraps the same text field instance that isModified and apply read, so browsed and
    // typed paths end up in one place.
    val field = TextFieldWithBrowseButton(textField, listener)
    return row.cell(field).align(AlignX.FILL)
  }

  private fun createExecutableField(@Nls toolPath: String): JBTextField {
    val textField = JBTextField(toolPath)
    // The placeholder is shown only while the field's text is empty.
    textField.emptyText.setText(CidrCoverageBundle.message("specify.tool.path.placeholder"))
    return textField
  }

}
