// Stand-in for the platform's licence: no licence is installed, so it answers UNLICENSED; only a test may set an edition.
package com.elvevik.api.tenant;

import org.springframework.stereotype.Service;

@Service
public class FeatureEnablementService {

	public enum Edition {
		UNLICENSED, FREE, FOUNDATION, PROFESSIONAL, PROFESSIONAL_PLUS, ENTERPRISE
	}

	private Edition edition = Edition.UNLICENSED;

	public Edition edition() {
		return edition;
	}

	public void setEdition(Edition edition) {
		this.edition = edition;
	}
}
