/*
 * A network entity holding the node agent it belongs to, fixed at construction; the tests also
 * build one with a null agent.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

public class Network extends AbstractObject {

	private final VPNNodeAgent nodeAgent;

	public Network(VPNNodeAgent nodeAgent) {
		this.nodeAgent = nodeAgent;
	}

	public VPNNodeAgent getNodeAgent() {
		return nodeAgent;
	}
}
