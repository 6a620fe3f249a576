// Stand-in for the platform's user-facing error: its message is the bundle's text for the key.
package com.elvevik.api.entity;

import java.util.ResourceBundle;

public class ObjectException extends RuntimeException {

	public ObjectException(String bundle, String key) {
		super(ResourceBundle.getBundle(bundle).getString(key));
	}
}
