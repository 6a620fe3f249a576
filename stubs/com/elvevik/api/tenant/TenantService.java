// Stand-in for the platform's tenant service: the current tenant of the thread, the system tenant by default.
package com.elvevik.api.tenant;

import com.elvevik.api.permissions.PermissionService.UncheckedCloseable;

import java.util.function.Supplier;

import org.springframework.stereotype.Service;

@Service
public class TenantService {

	private final Tenant system = new Tenant();
	private final ThreadLocal<Tenant> current = ThreadLocal.withInitial(() -> system);

	public TenantService() {
		system.setName("System");
	}

	public Tenant getCurrentTenant() {
		return current.get();
	}

	public UncheckedCloseable systemTenant() {
		return tenant(system);
	}

	public UncheckedCloseable tenant(Tenant tenant) {
		var was = current.get();
		current.set(tenant);
		return () -> current.set(was);
	}

	public <T> T asSystem(Supplier<T> task) {
		try(var ctx = systemTenant()) {
			return task.get();
		}
	}
}
