/*
 * Root object for resource access. Its empty nested objects serve as receivers for the resource
 * extension properties. readBytes and getUri resolve a relative path against the package prefix.
 */
package org.elvevel.hb.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * For example, "drawable/x.xml" is read from MD followed by "drawable/x.xml".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("$MD$path")

  public fun getUri(path: String): String {
      return getResourceUri("$MD$path")
  }

  private const val MD: String = "composeResources/org.elvevel.hb.composeapp.generated.resources/"
}
