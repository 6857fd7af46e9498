// Stand-in for ActivityMaster: the enterprise that owns the warehouse.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("Enterprise")
public class Enterprise extends WarehouseRow implements IEnterprise<Enterprise, Void> {
	protected Enterprise() {
	}

	Enterprise(String name) {
		super(null, null, name);
	}
}
