// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project

abstract class CidrWorkspace(project: Project)
