/*
 * Wraps content in Material 3 theming, with the library's default dark color scheme when darkTheme
 * is true and the default light one otherwise.
 */
package com.demo.db.ui.theme2

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun DemoTheme2(darkTheme: Boolean, content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(), content = content)
}
