// Stand-in for ActivityMaster's IEvent: a typed event with classifications.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IEvent<J extends IEvent<J, Q>, Q> extends IWarehouseTable {
	Uni<Void> addClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
