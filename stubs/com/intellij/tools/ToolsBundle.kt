// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.tools

import java.text.MessageFormat
import java.util.ResourceBundle

object ToolsBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.ToolsBundle").getString(key), *params)
}
