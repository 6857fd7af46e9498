// Stand-in for ActivityMaster's IResourceItem: a typed value with data bytes.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseEntity;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IResourceItem<J extends IResourceItem<J, Q>, Q extends IResourceItemQueryBuilder<Q, J>> extends IWarehouseEntity {
	void setId(UUID id);

	/** The stored bytes; empty when never written. */
	Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken);

	Q builder(Mutiny.Session session);

	/** Children under that classification; value null = any. */
	Uni<List<IRelationshipValue<IResourceItem<?, ?>, IResourceItem<?, ?>, ?>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
