// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace

class CMakeWorkspace(project: Project) : CidrWorkspace(project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeWorkspace = project.getService(CMakeWorkspace::class.java)
  }
}
