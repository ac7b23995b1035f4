// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.fileChooser

class FileChooserDescriptor(val chooseFolders: Boolean)

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createSingleFileDescriptor() = FileChooserDescriptor(chooseFolders = false)
}
