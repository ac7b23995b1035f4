// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.ui.dsl.builder

import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.border.Border

/**
 * This stub has only FILL, while the UI DSL's AlignX also has LEFT, CENTER and RIGHT.
 */
enum class AlignX { FILL }

/**
 * In this stub DialogPanel is a plain grid panel, while the UI DSL's DialogPanel also has apply,
 * reset and isModified for the values bound to its cells.
 */
class DialogPanel : JPanel(GridBagLayout()) {
  fun withBorder(border: Border) = apply { this.border = border }
}

/** Builds [DialogPanel] rows: a label column, then the row's cells filling the width. */
class Panel internal constructor(private val panel: DialogPanel) {
  private var rows = 0

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val constraints = GridBagConstraints().apply { gridy = rows++; anchor = GridBagConstraints.WEST; insets = Insets(4, 4, 4, 4) }
    if (label != null) panel.add(JLabel(label), constraints)
    val cells = JPanel(GridBagLayout())
    panel.add(cells, constraints.apply {
      gridx = if (label != null) 1 else 0
      gridwidth = if (label != null) 1 else 2
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
    })
    return Row(cells).apply(init)
  }
}

class Row internal constructor(private val cells: JPanel) {
  fun checkBox(text: String) = cell(com.intellij.ui.components.JBCheckBox(text))

  fun <T : JComponent> cell(component: T): Cell<T> {
    cells.add(component, GridBagConstraints().apply { gridx = cells.componentCount; weightx = 1.0; anchor = GridBagConstraints.WEST })
    return Cell(component, cells)
  }
}

class Cell<T : JComponent> internal constructor(val component: T, private val cells: JPanel) {
  private val layout get() = cells.layout as GridBagLayout

  /** Puts [text] in small grey type under the cell. */
  fun comment(text: String) = apply {
    val label = JLabel(text).apply { foreground = Color.GRAY; font = font.deriveFont(font.size2D - 1) }
    cells.add(label, layout.getConstraints(component).apply { gridy = 1 })
  }

  fun align(align: AlignX) = apply {
    layout.setConstraints(component, layout.getConstraints(component).apply {
      fill = if (align == AlignX.FILL) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
    })
  }
}

fun <T : JToggleButton> Cell<T>.selected(value: Boolean) = apply { component.isSelected = value }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }
