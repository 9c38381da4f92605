/*
 * Provides one shared package-level logger, named HB, for this package.
 */
package org.elvevel.hb

import klog.logger

val log = logger("HB")
