/*
 * Event carrying the node agent that was just attached to this server.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

public record VPNNodeAgentAttachedEvent(VPNNodeAgent agent) {
}
