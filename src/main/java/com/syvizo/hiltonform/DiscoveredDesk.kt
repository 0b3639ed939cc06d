/*
 * Plain value type that carries an id, a host, a port and a workspace together as one record.
 */
package com.syvizo.hiltonform

data class DiscoveredDesk(
    val id: String,
    val host: String,
    val port: Int,
    val workspace: String
)
