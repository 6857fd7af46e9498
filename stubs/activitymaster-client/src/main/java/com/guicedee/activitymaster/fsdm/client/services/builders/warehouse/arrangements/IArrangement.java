// Stand-in for ActivityMaster's IArrangement: a typed arrangement (session, line, station) with classifications and links.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseEntity;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/** searchValue / value null in a find = any value. The boolean flags of the finds do not change the result here. */
public interface IArrangement<J extends IArrangement<J, Q>, Q extends IArrangementQueryBuilder<Q, J>> extends IWarehouseEntity {
	/** IQueryBuilderSCD.EndOfTime while open. */
	OffsetDateTime getEffectiveToDate();

	Q builder(Mutiny.Session session);

	Uni<Void> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrReuseResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrReuseInvolvedParty(Mutiny.Session session, String classification, IInvolvedParty<?, ?> involvedParty, String value, ISystems<?, ?> system, UUID... identityToken);

	/** The latest linked resource item under that classification, or a null item. */
	Uni<IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, ?>> findResourceItem(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

	Uni<List<IRelationshipValue<IArrangement<?, ?>, IArrangement<?, ?>, ?>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
