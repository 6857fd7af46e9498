// Stand-in for ActivityMaster's IEventService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IEventService<J extends IEventService<J>> {
	/** Finds or creates the event type. */
	Uni<Void> createEventType(Mutiny.Session session, Enum<?> type, ISystems<?, ?> system, UUID... identityToken);

	/** A new event; a null id makes a random one, an existing id fails. */
	Uni<IEvent<?, ?>> createEvent(Mutiny.Session session, String type, UUID id, ISystems<?, ?> system, UUID... identityToken);
}
