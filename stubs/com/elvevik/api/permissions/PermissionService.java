// Stand-in for the platform's permission service: only its closeable for context switches.
package com.elvevik.api.permissions;

public interface PermissionService {

	interface UncheckedCloseable extends AutoCloseable {
		@Override
		void close();
	}
}
