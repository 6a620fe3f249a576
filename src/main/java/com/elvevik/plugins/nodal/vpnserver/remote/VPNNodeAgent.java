/*
 * A node agent as an SSH device, carrying its registration data through plain setters. A
 * per-thread current agent lives in CURRENT. use swaps it and returns a closeable that puts back
 * the agent that was current before, so nested uses unwind in order.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.permissions.PermissionService.UncheckedCloseable;
import com.elvevik.api.user.User;
import com.elvevik.plugins.devices.SSHDevice;

import java.util.Optional;

public class VPNNodeAgent extends SSHDevice {

	private static final ThreadLocal<VPNNodeAgent> CURRENT = new ThreadLocal<>();

	private long saslUid;
	private String publicKey;
	private User user;
	private int ifacePort;
	private String deviceInfo;

	public static Optional<VPNNodeAgent> get() {
		return Optional.ofNullable(CURRENT.get());
	}

	public static UncheckedCloseable use(VPNNodeAgent agent) {
		var was = CURRENT.get();
		CURRENT.set(agent);
		// Restores the agent seen at the call, which may be null, so closing an inner use leaves
		// the outer one current.
		return () -> CURRENT.set(was);
	}

	public void setSaslUid(long saslUid) {
		this.saslUid = saslUid;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getIfacePort() {
		return ifacePort;
	}

	public void setIfacePort(int ifacePort) {
		this.ifacePort = ifacePort;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
