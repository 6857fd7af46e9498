// Stand-in for ActivityMaster's product service: product types and products.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Singleton
public class ProductService implements IProductService<ProductService> {
	@Override
	public Uni<IProductType<?, ?>> createProductType(Mutiny.Session session, String name, String description, ISystems<?, ?> system, UUID... identityToken) {
		return ProductType.byName(session, name)
		              .chain(found -> found != null ? Uni.createFrom().item(found) : WarehouseRow.insert(session, new ProductType(null, name, description)))
		              .map(productType -> productType);
	}

	@Override
	public Uni<IProductType<?, ?>> createProductType(Mutiny.Session session, String name, UUID id, String description, ISystems<?, ?> system, UUID... identityToken) {
		return WarehouseRow.insert(session, new ProductType(id, name, description)).map(productType -> productType);
	}

	@Override
	public Uni<IProduct<?, ?>> createProduct(Mutiny.Session session, String productTypeName, UUID id, String name, String description, String code, ISystems<?, ?> system, UUID... identityToken) {
		return WarehouseRow.insert(session, new Product(id, productTypeName, name, description, code)).map(product -> product);
	}

	@Override
	public Uni<IProductType<?, ?>> findProductType(Mutiny.Session session, UUID id) {
		return WarehouseRow.byId(session, ProductType.class, id).map(productType -> productType);
	}

	@Override
	public Uni<IProduct<?, ?>> findProduct(Mutiny.Session session, UUID id) {
		return WarehouseRow.byId(session, Product.class, id).map(product -> product);
	}

	@Override
	public Uni<List<IProductType<?, ?>>> findProductTypes(Mutiny.Session session, String classification, ISystems<?, ?> system, UUID... identityToken) {
		return session.createSelectionQuery("select e from Link l join ProductType e on e.rowId = l.fromRow where l.rel = :rel and l.name = :name order by e.effectiveFrom", ProductType.class)
		              .setParameter("rel", WarehouseRow.CLASSIFICATION)
		              .setParameter("name", classification)
		              .getResultList()
		              .map(ArrayList::new);
	}

	@Override
	public Uni<List<IRelationshipValue<IProduct<?, ?>, IResourceItem<?, ?>, ?>>> findProductByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return ((WarehouseRow) resourceItem).linkedFrom(session, WarehouseRow.RESOURCE_ITEM, classification, value, "Product");
	}
}
