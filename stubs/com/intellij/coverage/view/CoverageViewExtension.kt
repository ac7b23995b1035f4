// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.coverage.view

import com.intellij.openapi.project.Project

abstract class CoverageViewExtension(@JvmField protected val myProject: Project)
