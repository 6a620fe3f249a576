/*
 * Interface with no members, implemented by LocalPlatformServiceSupplemental and
 * AttachedVPNNodeAgent.
 */
package com.elvevik.plugins.nodal.vpnserver;

public interface PlatformServiceSupplemental {
}
