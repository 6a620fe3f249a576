// Stand-in for the platform's start hook: App calls it on every bean once the context is refreshed.
package com.elvevik.api.app;

public interface StartupAware {

	void onApplicationStartup();
}
