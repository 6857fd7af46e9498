// Stand-in for ActivityMaster's IProductType: a named product type (e.g. a material category).
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseEntity;

public interface IProductType<J extends IProductType<J, Q>, Q> extends IWarehouseEntity {
	String getName();

	String getDescription();
}
