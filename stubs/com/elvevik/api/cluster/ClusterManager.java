// Stand-in for the platform's cluster manager: this server's id, made at start.
package com.elvevik.api.cluster;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ClusterManager {

	private final String serverId = UUID.randomUUID().toString();

	public String getServerId() {
		return serverId;
	}
}
