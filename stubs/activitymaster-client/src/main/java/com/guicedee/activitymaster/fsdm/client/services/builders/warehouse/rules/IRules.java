// Stand-in for ActivityMaster's IRules: named, typed rules (pack instructions, packing materials) with classifications and links.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseEntity;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

/** searchValue / value null in a find = any value. The boolean flags of the finds do not change the result here. */
public interface IRules<J extends IRules<J, Q>, Q extends IRulesQueryBuilder<Q, J>> extends IWarehouseEntity {
	String getName();

	String getDescription();

	Q builder(Mutiny.Session session);

	Uni<Void> addOrReuseProduct(Mutiny.Session session, String classification, IProduct<?, ?> product, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateProduct(Mutiny.Session session, String classification, IProduct<?, ?> product, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<List<IRelationshipValue<IRules<?, ?>, IRules<?, ?>, ?>>> findChildren(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/** The rules this one is a child of under that classification, or a null item. */
	Uni<IRules<?, ?>> findParent(Mutiny.Session session, String value, String classification, ISystems<?, ?> system, UUID... identityToken);

	/** The latest linked product under that classification, or a null item. */
	Uni<IRelationshipValue<IRules<?, ?>, IProduct<?, ?>, ?>> findProduct(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);
}
