/*
 * Root composable that renders HomeNav with the given context inside DemoTheme2.
 */
package org.elvevel.hb

import androidx.compose.runtime.Composable
import com.demo.db.ui.theme2.DemoTheme2
import org.elvevel.krch.KContext

@Composable
fun App(context: KContext) {
  DemoTheme2(true) {
    HomeNav(context)
  }
}
