// Stand-in for the platform's event that an object is about to be deleted.
package com.elvevik.api.events;

public class ObjectDeletingEvent<T> {

	private final T object;

	public ObjectDeletingEvent(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}
}
