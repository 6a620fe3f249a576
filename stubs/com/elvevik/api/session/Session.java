// Stand-in for the platform's session: the one open on the current thread, as the platform opens one per request.
package com.elvevik.api.session;

import com.elvevik.api.permissions.PermissionService.UncheckedCloseable;

import java.util.Optional;

public class Session {

	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

	public static Optional<Session> getOr() {
		return Optional.ofNullable(CURRENT.get());
	}

	public static UncheckedCloseable open() {
		CURRENT.set(new Session());
		return CURRENT::remove;
	}
}
