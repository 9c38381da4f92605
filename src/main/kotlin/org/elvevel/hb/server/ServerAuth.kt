/*
 * Registers two bearer-token providers, "admin" and "habitrack", on the Ktor authentication
 * config. Each compares the request token with adminPassword and returns a CustomPrincipal
 * carrying its realm on a match, or null to reject the request.
 */
package org.elvevel.hb.server

import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.bearer
import org.elvevel.hb.log

fun AuthenticationConfig.configureAuthentication(adminPassword: String) {

    log.debug { "${this::class}::configureAuthentication" }

    bearer("admin") {
        realm = "Admin"
        authenticate { credential ->
            log.debug { "authenticating admin request: $this" }
            if (credential.token == adminPassword)
                // realm is assigned just above, so the non-null assertion holds.
                CustomPrincipal("admin", realm!!)
            else null
        }
    }

    bearer("habitrack") {
        realm = "Habitrack"
        authenticate { credential ->
            if (credential.token == adminPassword)
                CustomPrincipal("Sam", realm!!)
            else {
                // Unlike the admin provider, this one logs a mismatch at error level before
                // rejecting.
                log.error { "invalid credential" }
                null
            }
        }
    }

}
