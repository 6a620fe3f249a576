// Stand-in for the proxy plug-in's live callbacks, kept in memory by their origin device's uuid.
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class CallbackService {

	private final Map<String, Callback> callbacks = new ConcurrentHashMap<>();

	public Iterable<Callback> allObjects() {
		return List.copyOf(callbacks.values());
	}

	public Callback getCallbackByUUID(String uuid) {
		return callbacks.get(uuid);
	}

	public void deleteObjectByUUID(String uuid) {
		if(callbacks.remove(uuid) == null)
			throw new ObjectNotFoundException(String.format("No callback %s.", uuid));
	}

	public void saveOrUpdate(Callback callback) {
		callbacks.put(callback.getUuid(), callback);
	}
}
