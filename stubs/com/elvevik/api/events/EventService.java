// Stand-in for the platform's event service: hands each event to the listeners of its kind and object class, and to Spring.
package com.elvevik.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class EventService {

	private record Listener(Class<?> kind, Class<?> type, Consumer<Object> consumer) {
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@Autowired
	private ApplicationEventPublisher publisher;

	public <T> void updated(Class<T> type, Consumer<ObjectUpdateEvent<T>> consumer) {
		listen(ObjectUpdateEvent.class, type, consumer);
	}

	public <T> void deleting(Class<T> type, Consumer<ObjectDeletingEvent<T>> consumer) {
		listen(ObjectDeletingEvent.class, type, consumer);
	}

	@SuppressWarnings("unchecked")
	private void listen(Class<?> kind, Class<?> type, Consumer<?> consumer) {
		listeners.add(new Listener(kind, type, (Consumer<Object>)consumer));
	}

	public void publishEvent(Object event) {
		var object = event instanceof ObjectUpdateEvent<?> upd ? upd.getObject() :
				event instanceof ObjectDeletingEvent<?> del ? del.getObject() : null;
		for(var l : listeners) {
			if(l.kind().isInstance(event) && l.type().isInstance(object))
				l.consumer().accept(event);
		}
		publisher.publishEvent(event);
	}
}
