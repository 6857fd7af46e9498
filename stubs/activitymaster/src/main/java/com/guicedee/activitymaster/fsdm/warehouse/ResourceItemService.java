// Stand-in for ActivityMaster's resource item service.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import jakarta.persistence.NoResultException;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ResourceItemService implements IResourceItemService<ResourceItemService> {
	@Override
	public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, String value, ISystems<?, ?> system, UUID... identityToken) {
		return create(session, type, null, value, null, system, identityToken);
	}

	@Override
	public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, ISystems<?, ?> system, UUID... identityToken) {
		return create(session, type, id, value, null, system, identityToken);
	}

	@Override
	public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken) {
		return WarehouseRow.insert(session, new ResourceItem(id, type, value, data)).map(item -> item);
	}

	@Override
	public Uni<Void> createType(Mutiny.Session session, String name, String description, ISystems<?, ?> system, UUID... identityToken) {
		return Definition.define(session, Definition.RESOURCE_ITEM_TYPE, name, description, null).replaceWithVoid();
	}

	@Override
	public Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id) {
		if (id == null)
			return Uni.createFrom().nullItem();
		return WarehouseRow.byId(session, ResourceItem.class, id)
		                   .onItem().ifNull().failWith(() -> new NoResultException("No resource item " + id))
		                   .map(item -> item);
	}

	@Override
	public Uni<IResourceItem<?, ?>> findByClassification(Mutiny.Session session, String type, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return session.createSelectionQuery("select e from Link l join ResourceItem e on e.rowId = l.fromRow where e.type = :type and l.rel = :rel"
				              + " and l.name = :name and l.value = :value order by e.effectiveFrom", ResourceItem.class)
		              .setParameter("type", type)
		              .setParameter("rel", WarehouseRow.CLASSIFICATION)
		              .setParameter("name", classification)
		              .setParameter("value", value)
		              .setMaxResults(1)
		              .getSingleResultOrNull()
		              .map(item -> item);
	}

	@Override
	public Uni<Void> updateResourceData(Mutiny.Session session, byte[] data, UUID id) {
		return WarehouseRow.byId(session, ResourceItem.class, id)
		                   .onItem().ifNull().failWith(() -> new NoResultException("No resource item " + id))
		                   .chain(item -> {
			                   item.setData(data);
			                   return session.flush();
		                   });
	}

	@Override
	public IResourceItem<?, ?> get() {
		return new ResourceItem();
	}
}
