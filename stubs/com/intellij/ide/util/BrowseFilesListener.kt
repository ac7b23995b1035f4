// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.ide.util

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JFileChooser
import javax.swing.JTextField

/** Opens a file chooser at the path in [textField] and writes the chosen path into it. */
class BrowseFilesListener(
  private val textField: JTextField,
  private val title: String,
  description: String,
  private val descriptor: FileChooserDescriptor
) : ActionListener {
  override fun actionPerformed(e: ActionEvent?) {
    val chooser = JFileChooser(textField.text.ifEmpty { null })
    chooser.dialogTitle = title
    chooser.fileSelectionMode = if (descriptor.chooseFolders) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
    if (chooser.showOpenDialog(textField) == JFileChooser.APPROVE_OPTION) {
      textField.text = chooser.selectedFile.path
    }
  }
}
