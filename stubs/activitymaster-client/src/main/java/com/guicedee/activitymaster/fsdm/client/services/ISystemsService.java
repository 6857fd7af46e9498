// Stand-in for ActivityMaster's ISystemsService: systems of an enterprise.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface ISystemsService<J extends ISystemsService<J>> {
	/** Finds or creates the system of that name. */
	Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name, String description);

	/** Gives the system its identity token if it has none. */
	Uni<Void> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system);

	/** The system of that name; fails when it is not registered. */
	Uni<ISystems<?, ?>> findSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name);

	/** The identity token of the system of that name; fails when it is not registered. */
	Uni<UUID> findSystemToken(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name);
}
