// Stand-in for the platform's event that an object was updated.
package com.elvevik.api.events;

public class ObjectUpdateEvent<T> {

	private final T object;

	public ObjectUpdateEvent(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}
}
