// Stand-in for ActivityMaster: a named product type (a material category, or a type of products).
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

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
}
