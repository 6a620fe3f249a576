// Stand-in for the proxy plug-in's helper: which device a live connection stands for.
package com.elvevik.plugins.proxy;

import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.proxy.callback.Callback.Connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class SSHProxyHelper {

	private final Map<Connection, SSHDevice> proxies = new ConcurrentHashMap<>();

	public SSHDevice getProxy(Connection connection) {
		return proxies.get(connection);
	}

	public void setProxy(Connection connection, SSHDevice device) {
		proxies.put(connection, device);
	}
}
