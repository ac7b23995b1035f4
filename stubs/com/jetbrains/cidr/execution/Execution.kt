// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project

interface CidrBuildTarget<BC>

abstract class CidrRunConfiguration<BC, TARGET : CidrBuildTarget<*>>(project: Project, name: String, typeId: String) :
  RunConfigurationBase<BC>(project, name, typeId)

class ConfigurationExtensionContext
