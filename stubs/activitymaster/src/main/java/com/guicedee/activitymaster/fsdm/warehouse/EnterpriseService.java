// Stand-in for ActivityMaster's enterprise service.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

@Singleton
public class EnterpriseService implements IEnterpriseService<EnterpriseService> {
	@Override
	public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name) {
		return find(session, name).map(enterprise -> enterprise);
	}

	/** The enterprise of that name, stored when absent (the host's start). */
	public Uni<Enterprise> findOrCreate(Mutiny.Session session, String name) {
		return find(session, name).chain(found -> found != null ? Uni.createFrom().item(found) : WarehouseRow.insert(session, new Enterprise(name)));
	}

	private Uni<Enterprise> find(Mutiny.Session session, String name) {
		return session.createSelectionQuery("from Enterprise e where e.name = :name", Enterprise.class)
		              .setParameter("name", name)
		              .setMaxResults(1)
		              .getSingleResultOrNull();
	}
}
