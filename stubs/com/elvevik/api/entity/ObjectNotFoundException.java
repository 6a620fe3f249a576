// Stand-in for the platform's error when a stored object is not found.
package com.elvevik.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
