// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.util.xmlb

import java.beans.Introspector

object XmlSerializerUtil {
  /** Copies every readable and writable bean property of [from] into [to]. */
  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    for (property in Introspector.getBeanInfo(from.javaClass).propertyDescriptors) {
      if (property.readMethod != null && property.writeMethod != null) {
        property.writeMethod.invoke(to, property.readMethod.invoke(from))
      }
    }
  }
}
