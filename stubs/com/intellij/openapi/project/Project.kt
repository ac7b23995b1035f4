// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.project

/** An open project; it keeps one instance of each project-level service. */
class Project {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) })
}
