/*
 * Value pairing a user name with a realm; two instances are equal only when both fields match.
 */
package org.elvevel.hb.server

data class CustomPrincipal(val userName: String, val realm: String)
