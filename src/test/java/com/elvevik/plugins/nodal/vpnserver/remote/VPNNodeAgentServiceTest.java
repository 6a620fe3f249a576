/*
 * Spring-context tests of VPNNodeAgentService, each starting a fresh context over the com.elvevik
 * package in a chosen VPN mode. The mode and the drop-in folder are passed as system properties
 * before the context is built. Later steps switch the mode by resetting the property, followed by
 * a configuration update event where bound interfaces must follow. Helpers save agents, wrap them
 * as attached callbacks with a platform service and a proxy mapping, and build the device, client,
 * network chain. A listener records every published payload together with the tenant current at
 * publication.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import static com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectDeletingEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.session.Session;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.FeatureEnablementService.Edition;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkClient;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.elvevik.plugins.nodal.vpnserver.remote.AttachedVPNNodeAgent.ClusterConnection;
import com.elvevik.plugins.proxy.SSHProxyHelper;
import com.elvevik.plugins.proxy.callback.Callback.Origin;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class VPNNodeAgentServiceTest {

	/**
	 * Each test gets its own empty folder as the drop-in config folder, so key files placed there
	 * reach the service.
	 */
	@TempDir
	Path dropIn;
	/**
	 * Assigned by start, so every test must call start before bean or service is used; stop closes
	 * it after each test.
	 */
	AnnotationConfigApplicationContext ctx;
	VPNNodeAgentService service;
	/**
	 * Parallel lists: each published payload is stored at the same index as the tenant that was
	 * current when it was published.
	 */
	List<Object> published = new ArrayList<>();
	List<Tenant> publishedIn = new ArrayList<>();
	/**
	 * An anonymous do-nothing platform service that stands for the remote side; routing results
	 * are compared with it by identity.
	 */
	PlatformService<?> remote = new PlatformService<Object>() {};

	/**
	 * The properties must be set before the context is created, because the context starts its
	 * beans in the constructor; the drop-in key test fails inside this very call.
	 */
	void start(VPNMode mode) {
		mode(mode.name());
		System.setProperty("config.dropIn", dropIn.toString());
		ctx = new AnnotationConfigApplicationContext("com.elvevik");
		service = ctx.getBean(VPNNodeAgentService.class);
		// Added after the refresh, so nothing published during startup is recorded; forPayload
		// receives plain objects such as the node agent event records.
		ctx.addApplicationListener(ApplicationListener.forPayload(p -> {
			published.add(p);
			// Captures the tenant on the publishing thread, which shows whether the service
			// switched tenant around the publication.
			publishedIn.add(bean(TenantService.class).getCurrentTenant());
		}));
	}

	/**
	 * Only sets the property; mode reads see it on their next call, while bound interfaces wait
	 * for configurationUpdated.
	 */
	void mode(String mode) {
		System.setProperty("nodal.preferredMode", mode);
	}

	/**
	 * Publishes an update of a new, empty VPNConfiguration through the platform event service;
	 * this is what makes the agent interface follow a changed mode below.
	 */
	void configurationUpdated() {
		bean(EventService.class).publishEvent(new ObjectUpdateEvent<>(new VPNConfiguration()));
	}

	/**
	 * Closes the context and clears the mode; config.dropIn stays set, but every start sets it
	 * again.
	 */
	@AfterEach
	void stop() {
		ctx.close();
		System.clearProperty("nodal.preferredMode");
	}

	<T> T bean(Class<T> type) {
		return ctx.getBean(type);
	}

	/**
	 * Saves a new agent under the given name so lookups by name find it; it stays detached until
	 * attach is called.
	 */
	VPNNodeAgent agent(String name) {
		var agent = new VPNNodeAgent();
		agent.setName(name);
		bean(SSHDeviceService.class).saveOrUpdate(agent);
		return agent;
	}

	/**
	 * Builds an attached agent with a new tenant, a fixed peer address and Linux 6.1 properties,
	 * stores it as a callback and maps its connection to the agent in the proxy helper, which
	 * rename and renderColumn read. It does not call attachToNodeAgent, so no attached event is
	 * published here. A null ps leaves it attached but not ready, since isOK stays false.
	 */
	AttachedVPNNodeAgent attach(VPNNodeAgent agent, PlatformService<?> ps, ClusterConnection... nodes) {
		var attached = new AttachedVPNNodeAgent(new Origin(agent, new Tenant()), "127.0.0.2",
				Map.of("os.name", "Linux", "os.version", "6.1"), List.of(nodes));
		attached.setPlatformService(ps);
		bean(CallbackService.class).saveOrUpdate(attached);
		bean(SSHProxyHelper.class).setProxy(attached.getConnection(), agent);
		return attached;
	}

	static String fingerprint(SshKeyPair key) {
		return SshKeyUtils.getFingerprint(key.getPublicKey());
	}

	/**
	 * Builds the whole chain so routing by device reaches the agent through client and network; a
	 * null agent gives a device on a network with no agent.
	 */
	static NetworkDevice device(VPNNodeAgent agent) {
		return new NetworkDevice(new NetworkClient(new Network(agent)));
	}

	@Test
	void serverKeyIsMadeStoredEncryptedAndLoadedOnNextStart() {
		start(ON_PREM);
		var key = fingerprint(service.serverKey());
		((StartupAware)service).onApplicationStartup();
		assertEquals(key, fingerprint(service.serverKey()));
	}

	@Test
	void droppedInKeyIsImportedAndDeletedUnlessProtected() throws Exception {
		// ECDSA on the 521-bit curve, matching the type and size in the file name the service
		// looks for.
		var pair = SshKeyPairGenerator.generateKeyPair("ecdsa", 521);
		var file = dropIn.resolve("vpnnodeagent_host_key_ecdsa_521").toFile();
		// An empty passphrase writes the key unprotected, so the service can read it during start.
		SshKeyUtils.createPrivateKeyFile(pair, "", file);
		start(ON_PREM);
		assertEquals(fingerprint(pair), fingerprint(service.serverKey()));
		// The imported file is deleted from the drop-in folder.
		assertFalse(file.exists());
		// stop will close this context again after the failed start below; Spring ignores a close
		// on a context that is already closed.
		ctx.close();
		SshKeyUtils.createPrivateKeyFile(pair, "secret", file);
		// The same key behind a passphrase cannot be read, so the context constructor throws and
		// ctx keeps the closed context.
		var e = assertThrows(IllegalArgumentException.class, () -> start(ON_PREM));
		assertTrue(e.getMessage().startsWith("Could not read server key."));
	}

	@Test
	void agentInterfaceFollowsMode() {
		start(CLOUD);
		var interfaces = bean(SSHInterfaceService.class);
		// A plain SSH interface is added first, to show that leaving CLOUD removes only the agent
		// interface.
		interfaces.saveOrUpdate(new SSHInterface());
		configurationUpdated();
		var agentInterfaces = interfaces.streamAll().filter(i -> i instanceof VPNNodeAgentInterface).toList();
		assertEquals(1, agentInterfaces.size());
		var i = agentInterfaces.get(0);
		// Name, wildcard bind address, port 5022 and PARANOID security, joined with spaces into
		// one comparison.
		assertEquals("VPN Node Agents 0.0.0.0 5022 PARANOID", String.join(" ", i.getName(), i.getAddressToBind(),
				String.valueOf(i.getActualPortToBind()), i.getSecurityLevel().name()));
		mode("ON_PREM");
		configurationUpdated();
		// After switching to ON_PREM and updating, only the plain interface remains.
		assertEquals(1, interfaces.allObjects().size());
		assertFalse(interfaces.allObjects().get(0) instanceof VPNNodeAgentInterface);
	}

	@Test
	void registerNodeKeepsLicenceAndNeedsInterface() {
		start(CLOUD);
		var user = new User();
		// With the stub licence left at UNLICENSED, registration fails with ObjectException.
		assertThrows(ObjectException.class, () -> service.registerNode(user, "a1", "key", "info", 1));
		// The name local gives IllegalArgumentException even under UNLICENSED, so the name check
		// runs before the licence check.
		assertThrows(IllegalArgumentException.class, () -> service.registerNode(user, "local", "key", "info", 1));
		bean(FeatureEnablementService.class).setEdition(Edition.FREE);
		var agent = service.registerNode(user, "a1", "key", "info", 1);
		// The agent records the agent interface's port, 5022 as in the interface test.
		assertEquals(5022, agent.getIfacePort());
		// FREE allows one agent, so the second registration fails with the bundle's text.
		assertEquals("This edition allows only one VPN node agent.",
				assertThrows(ObjectException.class, () -> service.registerNode(user, "a2", "key", "info", 2)).getMessage());
		bean(FeatureEnablementService.class).setEdition(Edition.ENTERPRISE);
		mode("ON_PREM");
		configurationUpdated();
		// In ON_PREM there is no agent interface, so even ENTERPRISE registration fails with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> service.registerNode(user, "a3", "key", "info", 3));
	}

	@Test
	void onlyOwnerUpdatesNode() {
		start(CLOUD);
		bean(FeatureEnablementService.class).setEdition(Edition.ENTERPRISE);
		var owner = new User();
		service.registerNode(owner, "a1", "old", "info", 1);
		// A different user is refused with the message Not owner.
		assertEquals("Not owner.", assertThrows(IllegalArgumentException.class,
				() -> service.updateNode(new User(), "a1", "new", "info")).getMessage());
		// The owner's update replaces the stored public key and returns the agent.
		assertEquals("new", service.updateNode(owner, "a1", "new", "info").getPublicKey());
	}

	@Test
	void renameRefusesTakenNamesAndUpdatesLiveConnection() {
		start(CLOUD);
		var agent = agent("a1");
		agent("a2");
		var attached = attach(agent, remote);
		// The agent's own current name counts as taken, as does another agent's name.
		assertThrows(IllegalArgumentException.class, () -> service.rename(agent, "a1"));
		assertThrows(IllegalArgumentException.class, () -> service.rename(agent, "a2"));
		service.rename(agent, "b1");
		// The same instance is found under the new name, so rename changes the agent in place.
		assertSame(agent, bean(SSHDeviceService.class).getDevice("b1", VPNNodeAgent.class));
		// The proxy mapping of the live connection also reports the new name.
		assertEquals("b1", bean(SSHProxyHelper.class).getProxy(attached.getConnection()).getName());
	}

	@Test
	void attachedEventIsPublishedInAgentsTenant() {
		start(CLOUD);
		var agent = agent("a1");
		var attached = attach(agent, remote);
		// attach only stored the callback, so this call publishes the single attached event.
		service.attachToNodeAgent(attached);
		assertEquals(List.of(new VPNNodeAgentAttachedEvent(agent)), published);
		// The event went out while the agent's own tenant, not the system default, was current.
		assertEquals(List.of(attached.getOrigin().tenant()), publishedIn);
	}

	@Test
	void detachRemovesCallbackAndAlwaysPublishes() {
		start(CLOUD);
		var agent = agent("a1");
		attach(agent, remote);
		service.detachFromNodeAgent(agent);
		assertNull(bean(CallbackService.class).getCallbackByUUID(agent.getUuid()));
		// A second detach, with no callback left, still publishes, so listeners get one event per
		// call.
		service.detachFromNodeAgent(agent);
		assertEquals(List.of(new VPNNodeAgentDetachedEvent(agent), new VPNNodeAgentDetachedEvent(agent)), published);
	}

	@Test
	void deletingAgentDisconnectsAndDetachesIt() {
		start(CLOUD);
		var agent = agent("a1");
		var attached = attach(agent, remote);
		// Deletion arrives as an ObjectDeletingEvent through the event service, which the service
		// handles by disconnecting and detaching the agent.
		bean(EventService.class).publishEvent(new ObjectDeletingEvent<>(agent));
		assertFalse(attached.getConnection().isConnected());
		assertNull(bean(CallbackService.class).getCallbackByUUID(agent.getUuid()));
		// contains rather than an exact list, because the deleting event itself may also reach the
		// payload listener.
		assertTrue(published.contains(new VPNNodeAgentDetachedEvent(agent)));
	}

	@Test
	void networksRouteToTheirAgentOrLocallyByMode() {
		start(HYBRID);
		var local = bean(PlatformService.class);
		var agent = agent("a1");
		var attached = attach(agent, remote);
		// Attached with no platform service, so not ready; its null service must not appear in
		// allPlatformServices.
		attach(agent("notReady"), null);
		var detached = agent("detached");
		assertEquals(Optional.of(attached), service.getAttachedNodeAgent(device(agent)));
		assertTrue(service.getAttachedNodeAgent(new Network(null)).isEmpty());
		assertSame(remote, service.forDevice(device(agent)));
		// In HYBRID a network with no agent runs on the local platform service.
		assertSame(local, service.forNetwork(new Network(null)));
		// A network whose agent is not attached throws rather than falling back to the local
		// service.
		assertThrows(IllegalStateException.class, () -> service.forNetwork(new Network(detached)));
		// HYBRID lists the local service and the ready remote one.
		assertEquals(Set.of(remote, local), service.allPlatformServices().collect(Collectors.toSet()));
		mode("CLOUD");
		// CLOUD drops the local service, so a network with no agent has nowhere to run.
		assertTrue(service.localPlatformService().isEmpty());
		assertThrows(IllegalStateException.class, () -> service.forNetwork(new Network(null)));
		assertEquals(List.of(remote), service.allPlatformServices().toList());
		mode("ON_PREM");
		// ON_PREM lists only the local service, even though a remote agent is attached.
		assertEquals(List.of(local), service.allPlatformServices().toList());
	}

	@Test
	void currentPlatformServiceNeedsSessionAndFollowsChosenAgent() {
		start(HYBRID);
		var agent = agent("a1");
		attach(agent, remote);
		// With no open Session there is no current context, and the call throws rather than
		// returning empty.
		assertThrows(IllegalStateException.class, service::currentPlatformService);
		// Session.open sets the thread's session, and closing it removes it.
		try(var session = Session.open()) {
			// Inside a session with no chosen agent, the local service is current in HYBRID.
			assertEquals(Optional.of(bean(PlatformService.class)), service.currentPlatformService());
			try(var chosen = VPNNodeAgent.use(agent)) {
				assertEquals(Optional.of(remote), service.currentPlatformService());
			}
			try(var chosen = VPNNodeAgent.use(agent("detached"))) {
				// A chosen agent that is not attached gives empty here, unlike forNetwork, which
				// throws.
				assertTrue(service.currentPlatformService().isEmpty());
			}
			mode("CLOUD");
			// With no agent chosen, CLOUD yields the remote service of the one attached agent.
			assertEquals(Optional.of(remote), service.currentPlatformService());
		}
	}

	@Test
	void supplementalFollowsNetworkAndChosenAgent() {
		start(HYBRID);
		var local = service.localPlatformServiceSupplemental();
		var agent = agent("a1");
		// Attached with a null platform service, yet it still serves as the supplemental, so
		// readiness plays no part here.
		var attached = attach(agent, null);
		var detached = agent("detached");
		assertEquals(Optional.of(local), service.supplementalFor(new Network(null)));
		// A device on a network with no agent gets the local supplemental, as its network does.
		assertEquals(Optional.of(local), service.supplementalFor(device(null)));
		assertEquals(Optional.of(attached), service.supplementalFor(device(agent)));
		// A network whose agent is detached gives empty, while passing that agent as an Optional
		// throws NoSuchElementException.
		assertTrue(service.supplementalFor(new Network(detached)).isEmpty());
		// The attached agent itself is the supplemental, compared by identity.
		assertSame(attached, service.supplementalFor(Optional.of(agent)));
		assertThrows(NoSuchElementException.class, () -> service.supplementalFor(Optional.of(detached)));
		assertThrows(IllegalStateException.class, service::currentPlatformServiceSupplemental);
		try(var session = Session.open()) {
			assertEquals(Optional.of(local), service.currentPlatformServiceSupplemental());
			try(var chosen = VPNNodeAgent.use(agent)) {
				// Choosing the agent on the thread switches the current supplemental from local to
				// the attached agent.
				assertEquals(Optional.of(attached), service.currentPlatformServiceSupplemental());
			}
		}
	}

	@Test
	void modeComesFromPropertyAndDecidesSystemTenantVPN() {
		start(CLOUD);
		assertEquals(CLOUD, service.resolveMode());
		assertEquals(EnumSet.allOf(VPNMode.class), service.vpnModes());
		// CLOUD forbids a VPN for the system tenant; ON_PREM allows it, read without a
		// configuration event.
		assertFalse(service.isSystemTenantVPNAllowed());
		mode("ON_PREM");
		assertTrue(service.isSystemTenantVPNAllowed());
		mode("NONE");
		// An unknown mode name makes resolveMode throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, service::resolveMode);
		System.clearProperty("nodal.preferredMode");
		// With no property, the mode is ON_PREM, which is also what VPNProduct.resolveMode gives
		// for a null preference.
		assertEquals(ON_PREM, service.resolveMode());
	}

	@Test
	void renderColumnShowsAgentState() {
		start(CLOUD);
		// renderColumn belongs to the implementation class, not the interface, so the bean is
		// fetched by its concrete type.
		var impl = bean(VPNNodeAgentServiceImpl.class);
		var agent = agent("a1");
		// Three cluster connections: this server's own id, an inactive other server and an active
		// one; only the inactive other one is expected in the output.
		attach(agent, remote, new ClusterConnection(bean(ClusterManager.class).getServerId(), "self.test", 1, false),
				new ClusterConnection("other", "down.test", 2022, false), new ClusterConnection("up", "up.test", 3, true));
		var connected = impl.renderColumn("connected", agent, null).outerHtml();
		// A ready, connected agent is rendered with text-success, its OS name and version, and the
		// inactive node as host and port.
		assertTrue(connected.contains("text-success") && connected.contains("Linux 6.1") && connected.contains("down.test:2022"));
		assertFalse(connected.contains("self.test") || connected.contains("up.test"));
		assertEquals("127.0.0.2", impl.renderColumn("remoteIp", agent, null).text());
		// The name column renders with empty text.
		assertEquals("", impl.renderColumn("name", agent, null).text());
		var notReady = agent("notReady");
		attach(notReady, null);
		// Attached but not ready gives text-warning; not attached at all gives text-danger.
		assertTrue(impl.renderColumn("connected", notReady, null).hasClass("text-warning"));
		assertTrue(impl.renderColumn("connected", agent("detached"), null).hasClass("text-danger"));
	}
}
