/*
 * A device entity bound at construction to one NetworkClient, completing the chain device, client,
 * network, agent.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractObject;

public class NetworkDevice extends AbstractObject {

	private final NetworkClient client;

	public NetworkDevice(NetworkClient client) {
		this.client = client;
	}

	public NetworkClient getClient() {
		return client;
	}
}
