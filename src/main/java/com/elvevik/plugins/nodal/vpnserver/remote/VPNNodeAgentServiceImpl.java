/*
 * Manages the SSH server key and the SSH interface through which remote VPN node agents connect,
 * registers, updates and renames agent devices, and picks the platform service (local or a
 * connected agent's) for a network, device or session. At startup it loads or creates the server
 * key inside the system tenant, then keeps the interface in step with the VPN mode by listening
 * for configuration updates, and disconnects agents whose devices are being deleted. Connected
 * agents are found by scanning the callback service's connections and matching each connection's
 * proxied device. The cached key is assigned only in onApplicationStartup, so serverKey() fails
 * until that has run.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.ConfigLocations;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.permissions.PermissionService.UncheckedCloseable;
import com.elvevik.api.session.Session;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.elvevik.plugins.nodal.vpnserver.VPNProduct;
import com.elvevik.plugins.proxy.SSHProxyHelper;
import com.elvevik.plugins.proxy.callback.CallbackCredentials;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VPNNodeAgentServiceImpl implements VPNNodeAgentService, StartupAware {

	/**
	 * Lookup name of the persisted server-key record; if startup cannot find a record under this
	 * name it imports or generates a new key and saves it under this name.
	 */
	private static final String NODAL_AGENT_SSH_SERVER_KEY = "Nodal Agent SSH Server Key";

	private static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentServiceImpl.class);

    public final static String CURRENT_CLIENT_CONNECTION = "sshClient";
    
    public final static String CURRENT_CLIENT_FUTURE = "sshContext";
    
	@AutowiredExtension
	private SSHInterfaceService sshInterfaceService;
	
	@AutowiredExtension
	private CallbackService callbackService;

	@Autowired
	private TenantAwareObjectDatabase<CallbackCredentials> credentialsDatabase;

	@Autowired
	public PlatformService<?> localPlatformService;
	
	@AutowiredExtension
	private SSHProxyHelper helper;
	
	@Autowired
	private App app;
	
	@Autowired
	private ApplicationServiceImpl applicationService;
	
	@AutowiredExtension
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private ClusterManager clusterManager;
	
	@Autowired
	private PlatformServiceSupplemental localPlatformServiceSupplemental;
	
	@Autowired
	private EventService eventService;

	@Autowired
	private EncryptionService encryptionService;
	
	@AutowiredExtension
	private SSHDeviceService sshDeviceService;

    /**
     * Persisted record holding the passphrase-protected private key; serverKey below is the
     * decoded key pair that serverKey() hands out.
     */
    private CallbackCredentials serverCreds;
	private SshKeyPair serverKey;
	

	@Override
	public void onApplicationStartup() {
		
		// Everything in this block, including the interface check, runs in the system tenant, so
		// the key record is read and saved there regardless of the caller's tenant.
		try(UncheckedCloseable ctx = tenantService.systemTenant()) {
			
			try {
				// Preferred path: the stored record exists, so its passphrase is decrypted and
				// used to open the stored private key.
				serverCreds = credentialsDatabase.get(
						CallbackCredentials.class, 
						SearchField.eq("name", NODAL_AGENT_SSH_SERVER_KEY)
				);
				
				serverKey = SshKeyUtils.getPrivateKey(
						serverCreds.getPrivateKey(), 
						encryptionService.decrypt(serverCreds.getPrivateKeyPassphrase())
				);
				
			} catch(ObjectNotFoundException onfe) {
		
				// No stored record: a drop-in key file is imported once with an empty passphrase
				// and deleted after a successful parse, its content then living on in the record
				// saved below.
				File keyFile = ConfigLocations.Defaults.get().getDropInConfig().resolve("vpnnodeagent_host_key_ecdsa_521").toFile();
				if(keyFile.exists()) {
					try(var in = new FileInputStream(keyFile)) {
						serverKey = SshPrivateKeyFileFactory.parse(in).toKeyPair("");
						keyFile.delete();
					} catch (InvalidPassphraseException e) {
						throw new IllegalArgumentException("Could not read server key. A key will be generated if you "
								+ "remove this file, but all VPN node agents connected to this cloud server "
								+ "will have to be re-authenticated.", e);
					}
				} else {
					// With neither a record nor a drop-in file, a fresh 256-bit ECDSA key is
					// generated.
					serverKey = SshKeyPairGenerator.generateKeyPair("ecdsa", 256);
				}
				
				// The key is stored under a random 32-digit numeric passphrase, and that
				// passphrase is itself stored encrypted; the lookup path above reverses both steps
				// on the next startup.
				var password = Utils.generateRandomNumericString(32);
				serverCreds = new CallbackCredentials();
			    serverCreds.setSystem(true);
			    serverCreds.setName(NODAL_AGENT_SSH_SERVER_KEY);
			    serverCreds.setPrivateKey(SshKeyUtils.getFormattedKey(serverKey, password));
			    serverCreds.setPrivateKeyPassphrase(encryptionService.encrypt(password));
			    credentialsDatabase.saveOrUpdate(serverCreds);
			}
			
			// The event argument is ignored by updateInterfaces, so null simply makes the
			// interface match the current mode at startup.
			updateInterfaces(null);
	
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch(RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to setup nodal agent server key.", e);
		}
		
		// Listeners are registered only after the key setup succeeded: any VPNConfiguration update
		// re-checks the interface, and a VPNNodeAgent being deleted is first disconnected and
		// detached.
		eventService.updated(VPNConfiguration.class, evt -> updateInterfaces(evt));
		
		eventService.deleting(VPNNodeAgent.class, evt -> deleteAgent(evt.getObject()));
		
	}
	
	private void updateInterfaces(ObjectUpdateEvent<VPNConfiguration> evt) {
		var mode = resolveMode();
		
		if(mode == VPNMode.ON_PREM) {
			LOG.info("VPN mode is now {}, removing any SSH interfaces ..", mode);
			sshInterfaceService.streamAll().
				filter(iface -> iface instanceof VPNNodeAgentInterface).
				forEach(sshInterfaceService::deleteObject);
		} else {
			LOG.info("VPN mode is {}, so we need an SSH interface. Checking for one .. ", mode);
			boolean found = false;
			for(var i : sshInterfaceService.allObjects()) {
				if(i instanceof VPNNodeAgentInterface) {
					found = true;
					break;
				}
			}
			if(!found) {
				var newInterface = new VPNNodeAgentInterface();
				newInterface.setAddressToBind("0.0.0.0");
				newInterface.setName("VPN Node Agents");
				newInterface.setPortToBind(5022);
				newInterface.setSecurityLevel(SecurityLevel.PARANOID);
				sshInterfaceService.saveOrUpdate(newInterface);
			}
		}
	}

	@Override
	public Stream<PlatformService<?>> allPlatformServices() {
		// Collected into a list inside the system-tenant call, so every lookup finishes in that
		// context before the stream is returned.
		return tenantService.<Stream<PlatformService<?>>>asSystem(() -> {
			ArrayList<PlatformService<?>> ps = new ArrayList<>();
			
			var mode = resolveMode();
			
			// CLOUD and HYBRID add the services of connected agents; agents with no live
			// connection are dropped, and those whose service lookup throws are logged and skipped
			// as not yet available.
			if(mode == VPNMode.CLOUD || mode == VPNMode.HYBRID) {
				ps.addAll(
					sshDeviceService.streamAllOfType(VPNNodeAgent.class).
						// The node agents
						map(nag -> getAttachedNodeAgent(nag)).
						filter(Optional::isPresent).
						map(Optional::get).
						// Get the platform service of all connected ones
						map(nag -> {
							try {
								return nag.getPlatformService();
							} catch(Exception e) {
								LOG.warn("Platform service for {} registered but not yet available.", nag.getOrigin().device().getName());
								return null;
							}
						}).
						filter(pps -> pps != null).
						toList()
				);	
			}
			
			// ON_PREM and HYBRID add the local service, so HYBRID returns both remote and local
			// services.
			if(mode == VPNMode.ON_PREM || mode == VPNMode.HYBRID) {
				localPlatformService().ifPresent(ps::add);	
			}
			
			return ps.stream();
		});
		
	}
	
	@Override
	public void attachToNodeAgent(AttachedVPNNodeAgent attachedAgent) {
		
		// The guard avoids the tenant and device name lookups when info logging is off.
		if(LOG.isInfoEnabled())
			LOG.info("Attached to node agent {} @ {} in tenant {}", 
				attachedAgent.getOrigin().device().getName(),
				attachedAgent.getOrigin().tenant().getName(),
				tenantService.getCurrentTenant().getName()
			);

		// The attached event is published in the agent's origin tenant, which can differ from the
		// current tenant shown in the log line.
		try(UncheckedCloseable ctx= tenantService.tenant(attachedAgent.getOrigin().tenant())) {
			eventService.publishEvent(
					new VPNNodeAgentAttachedEvent((VPNNodeAgent)attachedAgent.getOrigin().device())
			);
		}
	}

	/**
	 * Runs from the deleting listener: the live connection, if any, is dropped before the callback
	 * record is removed and the detached event published.
	 */
	private void deleteAgent(VPNNodeAgent object) {

		if(LOG.isInfoEnabled())
			LOG.info("Disconnecting VPN Node agent {}", object.getName());
		
		getAttachedNodeAgent(object).ifPresent(
				cb -> cb.getConnection().disconnect()
		);
		
		detachFromNodeAgent(object);
	}
	
	@Override
	public void detachFromNodeAgent(VPNNodeAgent agent) {
		
		// A missing callback record only produces a warning, and the detached event is published
		// in finally, so listeners hear of the detach even when the delete throws.
		try {
			callbackService.deleteObjectByUUID(agent.getUuid());
		}
		catch (ObjectNotFoundException onfe) {
			LOG.warn("Attempted to detach from VPN node agent {}, but no attached node agent found. "
					+ "It may have already been detached.", agent.getName());
		}
		finally {
			eventService.publishEvent(new VPNNodeAgentDetachedEvent(agent));
		}
		
	}
	
	@Override
	public PlatformService<?> forDevice(NetworkDevice device) {
		return forNetwork(device.getClient().getNetwork());
	}
	
	@Override
	public PlatformService<?> forNetwork(Network network) {
		// A network without a node agent uses the local service, which throws in CLOUD mode; a
		// network with one needs that agent connected, otherwise an IllegalStateException is
		// thrown.
		if(network.getNodeAgent() == null) return localPlatformServiceOrFail();
		else return getAttachedNodeAgent(network).map(AttachedVPNNodeAgent::getPlatformService).orElseThrow(
				() -> new IllegalStateException("No platform service for node."));
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(NetworkDevice dev) {
		return getAttachedNodeAgent(dev.getClient().getNetwork());
	}

	@Override
	public Optional<PlatformServiceSupplemental> supplementalFor(NetworkDevice dev) {
		// Without an agent the local supplemental is always returned; with one, the attached agent
		// object itself serves as the supplemental, and the result is empty while it is not
		// connected.
		if(dev.getClient().getNetwork().getNodeAgent() == null) return Optional.of(localPlatformServiceSupplemental());
		else return getAttachedNodeAgent(dev).map(e -> (PlatformServiceSupplemental)e);
	}
	
	@Override
	public Optional<PlatformServiceSupplemental> supplementalFor(Network nwk) {
		if(nwk.getNodeAgent() == null) return Optional.of(localPlatformServiceSupplemental());
		else return getAttachedNodeAgent(nwk).map(e -> (PlatformServiceSupplemental)e);
	}
	
	@Override
	public void rename(VPNNodeAgent device, String newName) {
		
		// getDevice's ObjectNotFoundException is the success path: the rename runs only when no
		// VPNNodeAgent has the new name. Renaming "a" to "b" when "b" exists throws
		// IllegalArgumentException, which escapes because the catch handles only
		// ObjectNotFoundException.
		try {
			if(newName.equals(device.getName())) {
				throw new IllegalArgumentException(
						MessageFormat.format("The device is already named ''{0}''.", newName));
			}
			sshDeviceService.getDevice(newName, VPNNodeAgent.class);
			throw new IllegalArgumentException(
					MessageFormat.format("A device named ''{0}'' already exists.", newName)
			);
		} catch (ObjectNotFoundException onfe) {
			device.setName(newName);
			sshDeviceService.saveOrUpdate(device);
			// Also swaps the object on the agent's live connection, so later matches in
			// getAttachedNodeAgent compare against the renamed device.
			updateActiveNodeAgentDevice(device);
		}
	}
	
	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(Network network) {
		return network.getNodeAgent() == null ? Optional.empty() :
				getAttachedNodeAgent(network.getNodeAgent());
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(VPNNodeAgent agent) {
		// Linear scan over all callbacks, matching by equals between each connection's proxied
		// device and the agent; the first match is returned.
		return StreamSupport.stream(callbackService.allObjects().
				spliterator(), false).filter(c ->helper.getProxy(c.getConnection()).equals(agent)).
				map(c -> (AttachedVPNNodeAgent)c).
				findFirst();
	}

	@Override
	public Optional<PlatformService<?>> localPlatformService() {
		// CLOUD mode yields null, hence an empty Optional; other modes return the local
		// PlatformService bean, resolved as the system tenant.
		return Optional.ofNullable(tenantService.<PlatformService<?>>asSystem(() -> {
			if(resolveMode() == VPNMode.CLOUD) {
				return null;
			} else {
				return applicationService.getBean(PlatformService.class);
			}
		}));
	}

	private PlatformService<?> localPlatformServiceOrFail() {
		return localPlatformService().orElseThrow(
				() -> new IllegalStateException("No local VPN platform services. Check VPN Mode configuration, "
						+ "the mode must be HYBRID or ON_PREM")
		);
	}
	
	@Override
	public VPNNodeAgent registerNode(User user, String agentName, String publicKey, String deviceInfo, long saslUid) {

		// The name "local" is refused for agents.
		if(agentName.equals("local")) {
			throw new IllegalArgumentException("That agent name is reserved.");
		}
		var featureService = (FeatureEnablementService)App.bean(FeatureEnablementService.class);
		// Limits count all existing VPNNodeAgent devices: e.g. PROFESSIONAL with 3 already
		// registered rejects a fourth since 3>=3. UNLICENSED always rejects, and editions not
		// listed have no limit.
		var count = sshDeviceService.countTableOfType(VPNNodeAgent.class);
		switch(featureService.edition()) {
		case UNLICENSED:
			throw new ObjectException("vpnNodeAgents", "error.cannotCreateUnlicensed");
		case FREE:
		case FOUNDATION:
			if(count>=1) {
				throw new ObjectException("vpnNodeAgents", "error.cannotCreateMultiple");
			}
			break;
		case PROFESSIONAL:
			if(count>=3) {
				throw new ObjectException("vpnNodeAgents", "error.cannotCreateProfessional");
			}
			break;
		case PROFESSIONAL_PLUS:
			if(count>=10) {
				throw new ObjectException("vpnNodeAgents", "error.cannotCreateProfessionalPlus");
			}
			break;
		default:
			break;
		}
		
		var device = new VPNNodeAgent();
		device.setSaslUid(saslUid);
		device.setName(agentName);
		device.setPublicKey(publicKey);
		device.setUser(user);

		// The port is copied from the first VPNNodeAgentInterface in the system tenant; a zero
		// port after the loop, as when none matched, stops registration before the device is
		// saved.
		try(UncheckedCloseable ctx = tenantService.systemTenant()) {
			for(var i : sshInterfaceService.allObjects()) {
				if(i instanceof VPNNodeAgentInterface) {
					device.setIfacePort(i.getActualPortToBind());
					break;
				}
			}
			if(device.getIfacePort() == 0) {
				throw new IllegalStateException("No SSH interface is configured.");
			}
		}
		
		device.setDeviceInfo(deviceInfo);

		sshDeviceService.saveOrUpdate(device);
		
		return device;
	}

	/**
	 * For the "connected" column a missing callback renders a red icon; otherwise the status shows
	 * OK or warning styling plus any offline cluster connections. "remoteIp" shows the agent's
	 * remote address, and any other column or missing callback gives an empty span.
	 */
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		var device = (AttachedVPNNodeAgent)callbackService.getCallbackByUUID(obj.getUuid());
		if(column.equals("connected")) {
			var row = Html.div();
			if(device != null) {
				try {
					// Offline connections are inactive ones, excluding the entry for this server's
					// own id.
					var offlineClusterConnections = device.getClusterConnections().stream().
							filter(clstrNode -> !clstrNode.isActive()).
							filter(clstrNode -> !clstrNode.getServerId().equals(clusterManager.getServerId())).
							toList();
					if(device.isOK()) {
						row.appendChild(Html.i("fa-solid", "fa-circle-nodes", "text-success"));
						// OS name and version come from the agent's system properties, falling
						// back to "Unknown OS" and "0.0.0".
						row.appendChild(Html.span(String.format(" %s %s", 
								device.getSystemProperties().getOrDefault("os.name", "Unknown OS"),
								device.getSystemProperties().getOrDefault("os.version", "0.0.0")
						)));
					}
					else {
						row.addClass("text-warning");
						row.appendChild(Html.i("fa-solid", "fa-circle-nodes"));
					}
					if(offlineClusterConnections.size() > 0) {
						var warning = Html.i18n("vpnNodeAgents", "vpnNodeAgents.clusterNodesOffline");
						warning.addClass("text-muted");
						warning.addClass("mt-3");
						var warnDiv = Html.div("mt-3");
						warnDiv.appendChild(warning);
						var nodes = Html.ul("text-muted", "list-group", "list-group-flush");
						offlineClusterConnections.forEach(clstrNode -> {
							var li = Html.li("list-group-item");
							var bdg = Html.i18n("vpnNodeAgents", "vpnNodeAgents.offline");
							bdg.addClass("badge");
							bdg.addClass("bg-warning");
							li.appendChild(bdg);
							var spn = Html.span(String.format("%s:%d", clstrNode.getHostname(), clstrNode.getPort()));
							spn.addClass("ms-3");
							li.appendChild(spn);
							nodes.appendChild(li);
						});
						// The status row is wrapped with the warning and a hostname:port list of
						// offline nodes, and row is reassigned so the combined block is returned.
						var flex = Html.div();
						flex.appendChild(row);
						flex.appendChild(warnDiv);
						flex.appendChild(nodes);
						row = flex;
					}
				}
				catch(Exception e) {
					// Passing the exception as the last argument makes SLF4J log the stack trace,
					// done only with debug on; otherwise just the message is logged.
					if(LOG.isDebugEnabled()) {
						LOG.warn("Failed to determine cluster node connection status for VPN node agent {}. ",
							device.getUuid(), e);
					}
					else {
						LOG.warn("Failed to determine cluster node connection status for VPN node agent {}. {}", 
								device.getUuid(), e.getMessage());
					}
					row.addClass("text-danger");
					row.appendChild(Html.i("fa-solid", "fa-circle-nodes"));
				}
			}
			else {
				row.addClass("text-danger");
				row.appendChild(Html.i("fa-solid", "fa-circle-nodes"));
			}
			return row;
		}
		else if(device != null && column.equals("remoteIp")) 
			return Html.span(device.getRemoteAddress());
		else
			return Html.span("");
	}

	@Override
	public SshKeyPair serverKey() {
		// Null until onApplicationStartup has loaded or created the key.
		if(serverKey == null)
			throw new IllegalStateException("Server key not yet available.");
		return serverKey;
	}

	@Override
	public VPNNodeAgent updateNode(User user, String agentName, String publicKey, String deviceInfo) {
		var device =(VPNNodeAgent) sshDeviceService.getDevice(agentName, VPNNodeAgent.class);
		// Only the owning user may replace the public key and device info; the name stays
		// unchanged.
		if(!device.getUser().equals(user))
			throw new IllegalArgumentException("Not owner.");
		device.setPublicKey(publicKey);
		device.setDeviceInfo(deviceInfo);
		sshDeviceService.saveOrUpdate(device);
		return device;
	}

	@Override
	public PlatformServiceSupplemental localPlatformServiceSupplemental() {
		return localPlatformServiceSupplemental;
	}

	@Override
	public Optional<PlatformService<?>> currentPlatformService() {
		// Needs a session. With no chosen agent the local service is returned (empty in CLOUD); a
		// chosen agent that is not connected gives empty, not a local fallback.
		if(Session.getOr().isPresent()) {
			var nag = bestNodeAgent();
			if(nag.isEmpty()) 
				return localPlatformService();
			else
				return nag.
					map(n -> getAttachedNodeAgent(n)).
					filter(Optional::isPresent).
					map(Optional::get).
					map(attached -> attached.getPlatformService());
		}
		else {
			throw new IllegalStateException("The current platform service may only be retrieved in the "
					+ "context of a session.");
		}
	}

	@Override
	public Optional<PlatformServiceSupplemental> currentPlatformServiceSupplemental() {
		// Same selection as currentPlatformService, but returns the attached agent itself as the
		// supplemental.
		if(Session.getOr().isPresent()) {
			var nag = bestNodeAgent();
			if(nag.isEmpty()) 
				return Optional.of(localPlatformServiceSupplemental());
			else
				return nag.
					map(n -> getAttachedNodeAgent(n)).
					filter(Optional::isPresent).
					map(Optional::get);
		}
		else {
			throw new IllegalStateException("The current supplemental platform service may only be retrieved in the "
					+ "context of a session.");
		}
	}


	@Override
	public PlatformServiceSupplemental supplementalFor(Optional<VPNNodeAgent> nodeAgent) {
		if(nodeAgent.isPresent()) {
			// A present agent must be connected, otherwise Optional.get throws
			// NoSuchElementException.
			return getAttachedNodeAgent(nodeAgent.get()).get();
		}
		else
			return localPlatformServiceSupplemental();
	}

	@Override
	public VPNMode resolveMode() {
		// The preferred mode comes from the nodal.preferredMode system property, defaulting to
		// ON_PREM, and VPNProduct makes the final choice; an unknown value makes valueOf throw
		// IllegalArgumentException.
		return app.getBean(VPNProduct.class).resolveMode(
				VPNMode.valueOf(System.getProperty("nodal.preferredMode", VPNMode.ON_PREM.name())
		));
	}
	
	@Override
	public Set<VPNMode> vpnModes() {
		return app.getBean(VPNProduct.class).getModes();
	}
	
	@Override
	public boolean isSystemTenantVPNAllowed() {
		// The system tenant may run the VPN in ON_PREM mode or whenever licensing is not per
		// tenant.
		return resolveMode() == VPNMode.ON_PREM || !licenseService.isLicensedPerTenant();
	}

	private Optional<VPNNodeAgent> bestNodeAgent() {
		// VPNNodeAgent.get() is consulted first; only if it is empty does CLOUD mode fall back to
		// the first VPNNodeAgent device, while other modes return empty, which callers treat as
		// local.
		return VPNNodeAgent.get().or(() -> {
			
			return switch(resolveMode()) {
				case CLOUD -> sshDeviceService.streamAllOfType(VPNNodeAgent.class).findFirst();
				default -> Optional.empty();
			};
		});
	}

	/**
	 * Matches by UUID rather than equals, since the renamed object may no longer equal the stored
	 * proxy; only the first match is replaced, and no match leaves everything unchanged.
	 */
	private void updateActiveNodeAgentDevice(VPNNodeAgent device) {
		for(var client : callbackService.allObjects()) {
			var otherDevice = helper.getProxy(client.getConnection());
			if(device.getUuid().equals(otherDevice.getUuid())) {
				helper.setProxy(client.getConnection(), device);
				return;
			}
		}
	}

}
