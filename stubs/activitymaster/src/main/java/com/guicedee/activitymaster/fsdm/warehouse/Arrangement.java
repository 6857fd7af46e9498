// Stand-in for ActivityMaster: an arrangement (packing session, line, station), open until IQueryBuilderSCD.EndOfTime.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

@Entity
@DiscriminatorValue("Arrangement")
public class Arrangement extends WarehouseRow implements IArrangement<Arrangement, PivotBuilder> {
	protected Arrangement() {
	}

	Arrangement(UUID id, String type) {
		super(id, type, null);
	}

	@Override
	public PivotBuilder builder(Mutiny.Session session) {
		return new PivotBuilder(entity());
	}

	@Override
	public Uni<Void> addOrReuseInvolvedParty(Mutiny.Session session, String classification, IInvolvedParty<?, ?> involvedParty, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, INVOLVED_PARTY, involvedParty, classification, null, value, false);
	}

	@Override
	public Uni<IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, ?>> findResourceItem(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken) {
		return latest(session, RESOURCE_ITEM, classification, value, "ResourceItem");
	}

	@Override
	public Uni<List<IRelationshipValue<IArrangement<?, ?>, IArrangement<?, ?>, ?>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return related(session, CHILD, classification, value, entity());
	}
}
