// Stand-in for the platform's entity base: a uuid made at creation and a name; equal by uuid.
package com.elvevik.api.entity;

import java.util.UUID;

public abstract class AbstractObject {

	private final String uuid = UUID.randomUUID().toString();
	private String name;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AbstractObject other && uuid.equals(other.uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
}
