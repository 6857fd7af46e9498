// Stand-in for ActivityMaster: a product (a material); its type is the name of its product type.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import java.util.UUID;

@Entity
@DiscriminatorValue("Product")
public class Product extends WarehouseRow implements IProduct<Product, Void> {
	protected Product() {
	}

	Product(UUID id, String productType, String name, String description, String code) {
		super(id, productType, name);
		setDescription(description);
		setCode(code);
	}
}
