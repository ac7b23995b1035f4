// Stand-in for the host IDE's API (the host is not to be had here; see README.md).
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** An extension point: the classes that META-INF/plugin.xml on the class path registers under [name]. */
class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = registrations[name].orEmpty().map { instanceOf(Class.forName(it)) as T }

  companion object {
    private val instances = HashMap<Class<*>, Any>()

    /** One instance per class, shared by extensions, services and coverage runners. */
    @Synchronized
    fun <T : Any> instanceOf(cls: Class<T>): T =
      cls.cast(instances.getOrPut(cls) { cls.getDeclaredConstructor().newInstance() })

    private val registrations: Map<String, List<String>> by lazy {
      val result = LinkedHashMap<String, MutableList<String>>()
      for (url in ExtensionPointName::class.java.classLoader.getResources("META-INF/plugin.xml")) {
        val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val blocks = document.getElementsByTagName("extensions")
        for (i in 0 until blocks.length) {
          val block = blocks.item(i) as Element
          val children = block.childNodes
          for (j in 0 until children.length) {
            val extension = children.item(j) as? Element ?: continue
            val implementation = extension.getAttribute("implementation").ifEmpty { extension.getAttribute("serviceImplementation") }
            // Order attributes are not read, so extensions keep file order; IntelliJ honours
            // order="first" and the like.
            result.getOrPut("${block.getAttribute("defaultExtensionNs")}.${extension.tagName}") { mutableListOf() } += implementation
          }
        }
      }
      result
    }
  }
}
