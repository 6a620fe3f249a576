// Stand-in for the features plug-in's licence configuration: always the refusing answer, licensed per tenant.
package com.elvevik.plugins.features;

import org.springframework.stereotype.Service;

@Service
public class LicenseConfigurationService {

	public boolean isLicensedPerTenant() {
		return true;
	}
}
