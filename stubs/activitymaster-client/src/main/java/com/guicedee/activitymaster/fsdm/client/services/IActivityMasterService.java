// Stand-in for ActivityMaster's IActivityMasterService: the registered systems and their identity tokens, by name.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.client.IGuiceContext;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IActivityMasterService {
	static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise) {
		ISystemsService<?> systems = IGuiceContext.get(ISystemsService.class);
		return systems.findSystem(session, enterprise, systemName);
	}

	static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise) {
		ISystemsService<?> systems = IGuiceContext.get(ISystemsService.class);
		return systems.findSystemToken(session, enterprise, systemName);
	}
}
