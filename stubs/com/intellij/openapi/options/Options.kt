// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.options

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JOptionPane

interface Configurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset()
}

class ShowSettingsUtil {
  /** Shows the settings page of [configurableClass] in a modal dialog: OK applies it, Cancel drops it. */
  fun showSettingsDialog(project: Project, configurableClass: Class<out Configurable>) {
    val configurable = configurableClass.getDeclaredConstructor().newInstance()
    val pane = JOptionPane(configurable.createComponent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
    configurable.reset()
    pane.createDialog("Settings").run {
      isResizable = true
      isVisible = true
      dispose()
    }
    if (pane.value == JOptionPane.OK_OPTION) configurable.apply()
  }

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = service()
  }
}
