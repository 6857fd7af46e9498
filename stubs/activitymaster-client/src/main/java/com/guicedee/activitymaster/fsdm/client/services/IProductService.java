// Stand-in for ActivityMaster's IProductService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IProductService<J extends IProductService<J>> {
	/** Finds or creates the product type of that name. */
	Uni<IProductType<?, ?>> createProductType(Mutiny.Session session, String name, String description, ISystems<?, ?> system, UUID... identityToken);

	/** A new product type; a null id makes a random one, an existing id fails. */
	Uni<IProductType<?, ?>> createProductType(Mutiny.Session session, String name, UUID id, String description, ISystems<?, ?> system, UUID... identityToken);

	/** A new product of that product type; a null id makes a random one, an existing id fails. */
	Uni<IProduct<?, ?>> createProduct(Mutiny.Session session, String productTypeName, UUID id, String name, String description, String code, ISystems<?, ?> system, UUID... identityToken);

	/** The product type, or a null item. */
	Uni<IProductType<?, ?>> findProductType(Mutiny.Session session, UUID id);

	/** The product, or a null item. */
	Uni<IProduct<?, ?>> findProduct(Mutiny.Session session, UUID id);

	/** The product types that carry the classification of that name. */
	Uni<List<IProductType<?, ?>>> findProductTypes(Mutiny.Session session, String classification, ISystems<?, ?> system, UUID... identityToken);

	/** The products linked to that item under the classification (value null = any). */
	Uni<List<IRelationshipValue<IProduct<?, ?>, IResourceItem<?, ?>, ?>>> findProductByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
