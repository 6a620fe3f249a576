// Stand-in for the sshd plug-in's interfaces, kept in memory; the SSH server that would listen on them is not rebuilt.
package com.elvevik.plugins.sshd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class SSHInterfaceService {

	private final Map<String, SSHInterface> interfaces = new ConcurrentHashMap<>();

	public Stream<SSHInterface> streamAll() {
		return allObjects().stream();
	}

	public List<SSHInterface> allObjects() {
		return List.copyOf(interfaces.values());
	}

	public void saveOrUpdate(SSHInterface iface) {
		interfaces.put(iface.getUuid(), iface);
	}

	public void deleteObject(SSHInterface iface) {
		interfaces.remove(iface.getUuid());
	}
}
