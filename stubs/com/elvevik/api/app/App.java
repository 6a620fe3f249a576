// Stand-in for the platform's application: holds the Spring context, starts the plug-ins, and its main is the start.
package com.elvevik.api.app;

import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyUtils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class App implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		event.getApplicationContext().getBeansOfType(StartupAware.class).values().forEach(StartupAware::onApplicationStartup);
	}

	public <T> T getBean(Class<T> type) {
		return bean(type);
	}

	public static <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	public static void main(String[] args) {
		try(var ctx = new AnnotationConfigApplicationContext("com.elvevik")) {
			var nodeAgents = ctx.getBean(VPNNodeAgentService.class);
			System.out.println("VPN mode: " + nodeAgents.resolveMode());
			System.out.println("Server key: " + SshKeyUtils.getFingerprint(nodeAgents.serverKey().getPublicKey()));
			for(var iface : ctx.getBean(SSHInterfaceService.class).allObjects()) {
				System.out.printf("SSH interface: %s on %s port %d at %s%n", iface.getName(),
						iface.getAddressToBind(), iface.getActualPortToBind(), iface.getSecurityLevel());
			}
		}
	}
}
