// Stand-in for ActivityMaster's ISystemUpdate: an install or update step the host runs once per database, in @SortedUpdate order.
package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.apache.logging.log4j.LogManager;
import org.hibernate.reactive.mutiny.Mutiny;

public interface ISystemUpdate {
	/** Emits true or fails. */
	Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	/** Logs the progress of this step. */
	default void logProgress(String component, String message) {
		LogManager.getLogger(getClass()).info("{}: {}", component, message);
	}
}
