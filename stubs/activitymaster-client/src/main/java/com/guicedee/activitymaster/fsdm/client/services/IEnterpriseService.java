// Stand-in for ActivityMaster's IEnterpriseService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

public interface IEnterpriseService<J extends IEnterpriseService<J>> {
	/** The enterprise of that name, or a null item. */
	Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name);
}
