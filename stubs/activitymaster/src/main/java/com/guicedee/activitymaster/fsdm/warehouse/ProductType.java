// Stand-in for ActivityMaster: a named product type (a material category, or a type of products).
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Entity
@DiscriminatorValue("ProductType")
public class ProductType extends WarehouseRow implements IProductType<ProductType, Void> {
	protected ProductType() {
	}

	ProductType(UUID id, String name, String description) {
		super(id, null, name);
		setDescription(description);
	}

	/** The latest product type of that name, or a null item. */
	static Uni<ProductType> byName(Mutiny.Session session, String name) {
		return session.createSelectionQuery("from ProductType p where p.name = :name order by p.effectiveFrom desc", ProductType.class)
		              .setParameter("name", name)
		              .setMaxResults(1)
		              .getSingleResultOrNull();
	}
}
