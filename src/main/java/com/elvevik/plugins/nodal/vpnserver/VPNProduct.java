/*
 * Spring service that reports the VPN modes on offer, which is every VPNMode, and picks a mode
 * from a preference.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class VPNProduct {

	public Set<VPNMode> getModes() {
		return EnumSet.allOf(VPNMode.class);
	}

	public VPNMode resolveMode(VPNMode preferred) {
		var modes = getModes();
		// A null preference is not contained, so it falls back to the set's first element in enum
		// order, ON_PREM.
		return modes.contains(preferred) ? preferred : modes.iterator().next();
	}
}
