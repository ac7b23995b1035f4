// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.components

import com.intellij.openapi.extensions.ExtensionPointName

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

enum class RoamingType { DISABLED }

annotation class Storage(val value: String, val roamingType: RoamingType)

annotation class State(val name: String, val storages: Array<Storage>)

/** The application-level service of class [T]: one instance per class. */
inline fun <reified T : Any> service(): T = ExtensionPointName.instanceOf(T::class.java)
