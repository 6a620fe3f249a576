// Stand-in for the sshd plug-in's interface: where an SSH server would listen; no socket is opened.
package com.elvevik.plugins.sshd;

import com.elvevik.api.entity.AbstractObject;
import com.sshtools.common.ssh.SecurityLevel;

public class SSHInterface extends AbstractObject {

	private String addressToBind;
	private int portToBind;
	private SecurityLevel securityLevel;

	public String getAddressToBind() {
		return addressToBind;
	}

	public void setAddressToBind(String addressToBind) {
		this.addressToBind = addressToBind;
	}

	public void setPortToBind(int portToBind) {
		this.portToBind = portToBind;
	}

	public int getActualPortToBind() {
		return portToBind;
	}

	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}
}
