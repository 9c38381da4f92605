/*
 * Declares the compose_multiplatform drawable as a lazily built DrawableResource and registers it
 * by name in a map the caller supplies. Its single ResourceItem has no qualifiers and points at an
 * XML file under the MD path prefix.
 */
package org.elvevel.hb.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

@OptIn(InternalResourceApi::class)
internal val Res.drawable.compose_multiplatform: DrawableResource
  get() = compose_multiplatformDelegate.value

/**
 * Holds the same text as the private MD in Res, so both build paths under one resource folder.
 */
private const val MD: String = "composeResources/org.elvevel.hb.composeapp.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, without the "drawable:" id prefix.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}

@OptIn(InternalResourceApi::class)
@ResourceContentHash(379089144)
private val compose_multiplatformDelegate: Lazy<DrawableResource> = lazy {
  DrawableResource(
    "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
  )
}
