// Stand-in for ActivityMaster's event service.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class EventService implements IEventService<EventService> {
	@Override
	public Uni<Void> createEventType(Mutiny.Session session, Enum<?> type, ISystems<?, ?> system, UUID... identityToken) {
		return Definition.define(session, Definition.EVENT_TYPE, type.toString(), null, null).replaceWithVoid();
	}

	@Override
	public Uni<IEvent<?, ?>> createEvent(Mutiny.Session session, String type, UUID id, ISystems<?, ?> system, UUID... identityToken) {
		return WarehouseRow.insert(session, new Event(id, type)).map(event -> event);
	}
}
