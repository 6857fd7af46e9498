// Stand-in for ActivityMaster: a system registered in an enterprise (parentId), with its identity token.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

@Entity
@DiscriminatorValue("System")
@Getter
@Setter
public class Systems extends WarehouseRow implements ISystems<Systems, Void> {
	/** The enterprise it was found in. */
	@Transient
	private IEnterprise<?, ?> enterprise;

	protected Systems() {
	}

	Systems(Enterprise enterprise, String name, String description) {
		super(null, null, name);
		setDescription(description);
		setParentId(enterprise.getId());
		setToken(UUID.randomUUID());
		this.enterprise = enterprise;
	}
}
