/*
 * Represents a connected node agent as a Callback from its Origin, with the peer's remote address,
 * its reported system properties and its cluster connections, all fixed at construction. The
 * platform service arrives later through setPlatformService, and until then isOK is false and
 * getPlatformService throws. Callers therefore check isOK or handle IllegalStateException.
 * Implementing PlatformServiceSupplemental lets the attached agent itself serve as the
 * supplemental for its networks.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.proxy.callback.Callback;

import java.util.List;
import java.util.Map;

public class AttachedVPNNodeAgent extends Callback implements PlatformServiceSupplemental {

	/**
	 * Each get method returns the same value as the record's own component accessor.
	 */
	public record ClusterConnection(String serverId, String hostname, int port, boolean active) {

		public String getServerId() {
			return serverId;
		}

		public String getHostname() {
			return hostname;
		}

		public int getPort() {
			return port;
		}

		public boolean isActive() {
			return active;
		}
	}

	private final String remoteAddress;
	private final Map<String, String> systemProperties;
	private final List<ClusterConnection> clusterConnections;
	/**
	 * volatile, so a service set on one thread is seen by readers on others; null means not yet
	 * available.
	 */
	private volatile PlatformService<?> platformService;

	public AttachedVPNNodeAgent(Origin origin, String remoteAddress, Map<String, String> systemProperties,
			List<ClusterConnection> clusterConnections) {
		super(origin);
		this.remoteAddress = remoteAddress;
		this.systemProperties = systemProperties;
		this.clusterConnections = clusterConnections;
	}

	public PlatformService<?> getPlatformService() {
		// Reading the field once into a local makes the null check and the return see the same
		// value even if another thread sets it in between.
		var ps = platformService;
		if(ps == null)
			throw new IllegalStateException("The platform service of this node agent is not yet available.");
		return ps;
	}

	public void setPlatformService(PlatformService<?> platformService) {
		this.platformService = platformService;
	}

	public boolean isOK() {
		return platformService != null;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public Map<String, String> getSystemProperties() {
		return systemProperties;
	}

	public List<ClusterConnection> getClusterConnections() {
		return clusterConnections;
	}
}
