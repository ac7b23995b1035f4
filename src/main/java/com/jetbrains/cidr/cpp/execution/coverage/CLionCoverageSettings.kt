/*
 * Keeps the three coverage tool paths as a persistent service stored in CLionCoverage.xml, with
 * roaming disabled. getState returns the object itself for saving, and loadState copies the loaded
 * bean's properties into this instance.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "CLionCoverageSettings",
       storages = [Storage(value = "CLionCoverage.xml", roamingType = RoamingType.DISABLED)])
class CLionCoverageSettings : PersistentStateComponent<CLionCoverageSettings> {
  var gcovExecutablePath = ""

  var llvmCovExecutablePath = ""

  var llvmProfdataExecutablePath = ""

  override fun getState(): CLionCoverageSettings {
    return this
  }

  override fun loadState(state: CLionCoverageSettings) {
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    /**
     * Each access looks up the service again through service().
     */
    @JvmStatic
    val instance: CLionCoverageSettings get() = service()
  }
}
