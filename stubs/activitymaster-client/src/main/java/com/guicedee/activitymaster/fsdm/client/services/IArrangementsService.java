// Stand-in for ActivityMaster's IArrangementsService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IArrangementsService<J extends IArrangementsService<J>> {
	/** An open arrangement with a classification; a null id makes a random one, an existing id fails. */
	Uni<IArrangement<?, ?>> create(Mutiny.Session session, String type, UUID id, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/** Finds or creates the arrangement type. */
	Uni<Void> createArrangementType(Mutiny.Session session, Enum<?> type, ISystems<?, ?> system, UUID... identityToken);

	/** The arrangement, or a null item. */
	Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id);
}
