// Stand-in for ActivityMaster's arrangements service.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ArrangementsService implements IArrangementsService<ArrangementsService> {
	@Override
	public Uni<IArrangement<?, ?>> create(Mutiny.Session session, String type, UUID id, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return WarehouseRow.insert(session, new Arrangement(id, type))
		                   .call(arrangement -> arrangement.link(session, WarehouseRow.CLASSIFICATION, null, classification, null, value, true))
		                   .map(arrangement -> arrangement);
	}

	@Override
	public Uni<Void> createArrangementType(Mutiny.Session session, Enum<?> type, ISystems<?, ?> system, UUID... identityToken) {
		return Definition.define(session, Definition.ARRANGEMENT_TYPE, type.toString(), null, null).replaceWithVoid();
	}

	@Override
	public Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id) {
		return WarehouseRow.byId(session, Arrangement.class, id).map(arrangement -> arrangement);
	}
}
