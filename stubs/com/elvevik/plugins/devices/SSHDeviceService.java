// Stand-in for the devices plug-in's device store, kept in memory in the order saved.
package com.elvevik.plugins.devices;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class SSHDeviceService {

	private final Map<String, SSHDevice> devices = new LinkedHashMap<>();

	public synchronized <T extends SSHDevice> Stream<T> streamAllOfType(Class<T> type) {
		return List.copyOf(devices.values()).stream().filter(type::isInstance).map(type::cast);
	}

	public long countTableOfType(Class<? extends SSHDevice> type) {
		return streamAllOfType(type).count();
	}

	public SSHDevice getDevice(String name, Class<? extends SSHDevice> type) {
		return streamAllOfType(type).filter(d -> d.getName().equals(name)).findFirst().orElseThrow(
				() -> new ObjectNotFoundException(String.format("No device named '%s'.", name)));
	}

	public synchronized void saveOrUpdate(SSHDevice device) {
		devices.put(device.getUuid(), device);
	}
}
