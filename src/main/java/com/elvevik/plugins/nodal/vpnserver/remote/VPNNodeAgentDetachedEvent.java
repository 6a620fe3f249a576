/*
 * Event carrying the node agent that was just detached from this server.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

public record VPNNodeAgentDetachedEvent(VPNNodeAgent agent) {
}
