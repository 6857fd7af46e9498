// Stand-in for ActivityMaster's ActivityMasterDefaultSystem: the base of a system, which finds its own registration.
package com.guicedee.activitymaster.fsdm.client.services.administration;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

public abstract class ActivityMasterDefaultSystem<J extends ActivityMasterDefaultSystem<J>> {
	public abstract String getSystemName();

	/** This system, found by getSystemName(). */
	public Uni<ISystems<?, ?>> getSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
		return IActivityMasterService.getISystem(session, getSystemName(), enterprise);
	}
}
