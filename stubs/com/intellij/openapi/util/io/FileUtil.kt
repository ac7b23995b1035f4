// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files

object FileUtil {
  @JvmStatic
  fun join(vararg parts: String): String = parts.joinToString(File.separator)

  /** Hands [root] and everything below it to [processor] until it answers false; links to folders are not entered. */
  @JvmStatic
  fun processFilesRecursively(root: File, processor: (File) -> Boolean): Boolean =
    root.walkTopDown().onEnter { it == root || !Files.isSymbolicLink(it.toPath()) }.all(processor)
}
