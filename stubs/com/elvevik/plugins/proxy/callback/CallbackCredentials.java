// Stand-in for the proxy plug-in's stored callback credentials: a private key and its passphrase.
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.entity.AbstractObject;

public class CallbackCredentials extends AbstractObject {

	private boolean system;
	private String privateKey;
	private String privateKeyPassphrase;

	public void setSystem(boolean system) {
		this.system = system;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(String privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase;
	}
}
