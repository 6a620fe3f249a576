// Stand-in for the proxy plug-in's callback: a remote device's live SSH connection back to this server.
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.plugins.devices.SSHDevice;

public class Callback {

	public record Origin(SSHDevice device, Tenant tenant) {
	}

	public static class Connection {

		private volatile boolean connected = true;

		public void disconnect() {
			connected = false;
		}

		public boolean isConnected() {
			return connected;
		}
	}

	private final Origin origin;
	private final Connection connection = new Connection();

	public Callback(Origin origin) {
		this.origin = origin;
	}

	public String getUuid() {
		return origin.device().getUuid();
	}

	public Origin getOrigin() {
		return origin;
	}

	public Connection getConnection() {
		return connection;
	}
}
