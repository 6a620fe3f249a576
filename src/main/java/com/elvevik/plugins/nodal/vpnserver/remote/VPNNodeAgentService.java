/*
 * Contract for routing platform work between the local platform service and attached VPN node
 * agents. A device or network resolves through client and network to its agent. That agent's
 * attached form supplies the remote PlatformService and doubles as the
 * PlatformServiceSupplemental. Agents are registered, updated, renamed, attached and detached
 * here. The VPN mode decides whether the local service, the remote ones or both are in use.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface VPNNodeAgentService {

	Stream<PlatformService<?>> allPlatformServices();

	void attachToNodeAgent(AttachedVPNNodeAgent attachedAgent);

	void detachFromNodeAgent(VPNNodeAgent agent);

	PlatformService<?> forDevice(NetworkDevice device);

	PlatformService<?> forNetwork(Network network);

	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(NetworkDevice dev);

	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(Network network);

	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(VPNNodeAgent agent);

	Optional<PlatformServiceSupplemental> supplementalFor(NetworkDevice dev);

	Optional<PlatformServiceSupplemental> supplementalFor(Network nwk);

	/**
	 * Takes an Optional so that an empty one can stand for the local side; as the test shows, an
	 * agent that is not attached throws NoSuchElementException here, where the Network and device
	 * overloads return empty.
	 */
	PlatformServiceSupplemental supplementalFor(Optional<VPNNodeAgent> nodeAgent);

	void rename(VPNNodeAgent device, String newName);

	Optional<PlatformService<?>> localPlatformService();

	VPNNodeAgent registerNode(User user, String agentName, String publicKey, String deviceInfo, long saslUid);

	VPNNodeAgent updateNode(User user, String agentName, String publicKey, String deviceInfo);

	SshKeyPair serverKey();

	PlatformServiceSupplemental localPlatformServiceSupplemental();

	/**
	 * The current methods read the agent chosen on the thread through VPNNodeAgent.use, and the
	 * test shows they throw IllegalStateException when no Session is open.
	 */
	Optional<PlatformService<?>> currentPlatformService();

	Optional<PlatformServiceSupplemental> currentPlatformServiceSupplemental();

	VPNMode resolveMode();

	Set<VPNMode> vpnModes();

	boolean isSystemTenantVPNAllowed();
}
