// Stand-in for ActivityMaster's IProduct: a named product of a product type (e.g. a material).
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IProduct<J extends IProduct<J, Q>, Q> extends IWarehouseTable {
	String getName();

	String getDescription();

	/** Stored when the product is managed by the session that flushes next. */
	void setName(String name);

	void setDescription(String description);

	Uni<Void> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrReuseResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String value, ISystems<?, ?> system, UUID... identityToken);
}
