/*
 * Configuration entity with no fields of its own; its nested enum names the VPN modes.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractObject;

public class VPNConfiguration extends AbstractObject {

	public enum VPNMode {
		ON_PREM, CLOUD, HYBRID
	}
}
