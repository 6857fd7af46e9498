// Stand-in for ActivityMaster's IClassificationService: classification definitions, named by enum constants (toString()).
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IClassificationService<J extends IClassificationService<J>> {
	/** Finds or creates the definition under its parent (null = a root). */
	Uni<IClassification<?, ?>> create(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken);

	/** Finds the definition, creating it when it is absent. */
	Uni<IClassification<?, ?>> find(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken);
}
