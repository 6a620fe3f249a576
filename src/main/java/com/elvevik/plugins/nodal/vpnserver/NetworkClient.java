/*
 * A client entity bound at construction to one Network, which its devices reach through it.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractObject;

public class NetworkClient extends AbstractObject {

	private final Network network;

	public NetworkClient(Network network) {
		this.network = network;
	}

	public Network getNetwork() {
		return network;
	}
}
