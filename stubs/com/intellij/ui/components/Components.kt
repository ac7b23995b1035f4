// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.ui.components

import java.awt.Color
import java.awt.Graphics
import javax.swing.JCheckBox
import javax.swing.JTextField

class JBCheckBox(text: String) : JCheckBox(text)

/** The placeholder that a field shows while it is empty. */
class StatusText {
  private var shown = ""

  fun getText() = shown

  fun setText(text: String) = apply { shown = text }
}

class JBTextField(text: String) : JTextField(text) {
  val emptyText = StatusText()

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty()) {
      g.color = Color.GRAY
      g.drawString(emptyText.getText(), insets.left + 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
    }
  }
}
