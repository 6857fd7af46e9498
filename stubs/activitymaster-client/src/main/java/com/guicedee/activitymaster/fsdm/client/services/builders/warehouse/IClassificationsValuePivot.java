// Stand-in for ActivityMaster: the classification pivot of the query builders (non-generic, so raw builders keep its types).
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IClassificationsValuePivot {
	/**
	 * One row per entity with that id: cell 0 the id, cell k the String value of the k-th name (firstName, then moreNames),
	 * "" when absent. An empty list when the entity does not exist.
	 */
	Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String firstName, String entityId, ISystems<?, ?> system, UUID[] identityToken, String... moreNames);
}
