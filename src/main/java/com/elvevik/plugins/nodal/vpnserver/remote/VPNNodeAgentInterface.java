/*
 * Its own SSH interface subtype, so the agents' listener can be told apart from plain interfaces.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.plugins.sshd.SSHInterface;

public class VPNNodeAgentInterface extends SSHInterface {
}
