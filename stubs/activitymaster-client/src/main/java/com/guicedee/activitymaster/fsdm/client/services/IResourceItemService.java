// Stand-in for ActivityMaster's IResourceItemService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/** A create with a null id makes a random one; a create with an existing id fails. */
public interface IResourceItemService<J extends IResourceItemService<J>> {
	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken);

	/** Finds or creates the resource item type. */
	Uni<Void> createType(Mutiny.Session session, String name, String description, ISystems<?, ?> system, UUID... identityToken);

	/** A null item for a null id; fails with NoResultException when there is no such item. */
	Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id);

	/** The first item of that type with that classification value, or a null item. */
	Uni<IResourceItem<?, ?>> findByClassification(Mutiny.Session session, String type, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/** Replaces the item's bytes; fails with NoResultException when there is no such item. */
	Uni<Void> updateResourceData(Mutiny.Session session, byte[] data, UUID id);

	/** A new unsaved item. */
	IResourceItem<?, ?> get();
}
