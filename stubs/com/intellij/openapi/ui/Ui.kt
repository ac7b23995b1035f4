// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

enum class MessageType { INFO, ERROR }

/** [textField] with a browse button beside it that runs [browseListener]. */
class TextFieldWithBrowseButton(val textField: JTextField, browseListener: ActionListener) : JPanel(BorderLayout()) {
  init {
    add(textField, BorderLayout.CENTER)
    add(JButton("...").apply { addActionListener(browseListener) }, BorderLayout.EAST)
  }
}
