// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object IdeBorderFactory {
  @JvmStatic
  fun createTitledBorder(title: String): Border = BorderFactory.createTitledBorder(title)
}
