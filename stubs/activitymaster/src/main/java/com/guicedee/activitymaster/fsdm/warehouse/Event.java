// Stand-in for ActivityMaster: a typed event with classifications.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Entity
@DiscriminatorValue("Event")
public class Event extends WarehouseRow implements IEvent<Event, Void> {
	protected Event() {
	}

	Event(UUID id, String type) {
		super(id, type, null);
	}

	@Override
	public Uni<Void> addClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification, null, value, true);
	}
}
