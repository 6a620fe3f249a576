// Stand-in for the platform's object database: objects kept in memory, found by a property's value.
package com.elvevik.api.db;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Service;

@Service
public class TenantAwareObjectDatabase<T extends AbstractObject> {

	private final Map<String, T> objects = new ConcurrentHashMap<>();

	public T get(Class<T> type, SearchField search) {
		return objects.values().stream().
				filter(o -> type.isInstance(o) && Objects.equals(new BeanWrapperImpl(o).getPropertyValue(search.field()), search.value())).
				findFirst().
				orElseThrow(() -> new ObjectNotFoundException("Not found: " + search));
	}

	public void saveOrUpdate(T object) {
		objects.put(object.getUuid(), object);
	}
}
