// Stand-in for ActivityMaster: the classification and child links every classified warehouse row has.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Names come from enums by toString(). addOrReuse keeps an existing link of that name; addOrUpdate replaces its value
 * (searchValue null = any existing value).
 */
public interface IWarehouseEntity extends IWarehouseTable {
	Uni<Void> addOrReuseClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrReuseClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	/** The link of that name; when there is none, a value whose getValue() is null. */
	Uni<IRelationshipValue<?, ?, ?>> findClassification(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken);

	Uni<IRelationshipValue<?, ?, ?>> findClassification(Mutiny.Session session, String classification, ISystems<?, ?> system, UUID... identityToken);

	/** Links a child under a classification and value; the same child under the same classification gets the new value. */
	Uni<Void> addChild(Mutiny.Session session, IWarehouseTable child, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
