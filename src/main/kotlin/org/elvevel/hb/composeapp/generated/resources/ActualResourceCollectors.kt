/*
 * Exposes maps on Res, one per resource kind, keyed by resource name. Each map is built lazily on
 * the first read of its property and then reused. Only the drawable map gets entries, through
 * _collectCommonMainDrawable0Resources. The string, string-array, plural and font maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package org.elvevel.hb.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * lazy uses synchronized initialization by default, so concurrent first reads fill the map only
 * once. The MutableMap is handed out only through the read-only Map type.
 */
private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
  mutableMapOf<String, DrawableResource>().also { map ->
    _collectCommonMainDrawable0Resources(map)
  }
}

/**
 * The first read runs the collector, which reads each drawable property and so also builds that
 * drawable's own lazy delegate.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate.value

/**
 * Nothing is put into this map, so a lookup by name finds no string resource.
 */
private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
  mutableMapOf<String, StringResource>()
}

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate.value

private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
  mutableMapOf<String, StringArrayResource>()
}

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate.value

private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
  mutableMapOf<String, PluralStringResource>()
}

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate.value

private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
  mutableMapOf<String, FontResource>()
}

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate.value
