// Stand-in for the platform's config locations: the drop-in folder comes from -Dconfig.dropIn, else conf.d.
package com.elvevik.api.app;

import java.nio.file.Path;

public class ConfigLocations {

	public static class Defaults {

		public static Defaults get() {
			return new Defaults();
		}

		public Path getDropInConfig() {
			return Path.of(System.getProperty("config.dropIn", "conf.d"));
		}
	}
}
