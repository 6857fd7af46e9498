// Stand-in for ActivityMaster's systems service: the systems of an enterprise and their identity tokens.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class SystemsService implements ISystemsService<SystemsService> {
	@Override
	public Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name, String description) {
		return find(session, enterprise, name)
				.chain(found -> found != null ? Uni.createFrom().item(found) : WarehouseRow.insert(session, new Systems((Enterprise) enterprise, name, description)))
				.map(system -> system);
	}

	@Override
	public Uni<Void> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system) {
		return find(session, enterprise, system.getName()).chain(found -> {
			if (found == null)
				return Uni.createFrom().failure(new IllegalStateException("System " + system.getName() + " does not exist"));
			if (found.getToken() == null)
				found.setToken(UUID.randomUUID());
			return session.flush();
		});
	}

	@Override
	public Uni<ISystems<?, ?>> findSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name) {
		return find(session, enterprise, name)
				.onItem().ifNull().failWith(() -> new IllegalStateException("System " + name + " is not registered"))
				.map(system -> system);
	}

	@Override
	public Uni<UUID> findSystemToken(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name) {
		return findSystem(session, enterprise, name).map(system -> ((Systems) system).getToken());
	}

	/** The system of that name in the enterprise, or a null item. */
	private Uni<Systems> find(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name) {
		return session.createSelectionQuery("from Systems s where s.name = :name and s.parentId = :enterprise", Systems.class)
		              .setParameter("name", name)
		              .setParameter("enterprise", ((Enterprise) enterprise).getId())
		              .setMaxResults(1)
		              .getSingleResultOrNull()
		              .invoke(system -> {
			              if (system != null)
				              system.setEnterprise(enterprise);
		              });
	}
}
