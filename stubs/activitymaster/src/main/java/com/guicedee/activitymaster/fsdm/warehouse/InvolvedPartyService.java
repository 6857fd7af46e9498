// Stand-in for ActivityMaster's involved party service.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedPartyIdentificationType;
import com.guicedee.guicedinjection.pairing.Pair;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Singleton
public class InvolvedPartyService implements IInvolvedPartyService<InvolvedPartyService> {
	@Override
	public Uni<IInvolvedParty<?, ?>> create(Mutiny.Session session, ISystems<?, ?> system, UUID id, Pair<String, String> identification, boolean organisation, UUID... identityToken) {
		return WarehouseRow.insert(session, new InvolvedParty(id))
		                   .call(party -> party.link(session, WarehouseRow.IDENTIFICATION, null, identification.getKey(), null, identification.getValue(), true))
		                   .map(party -> party);
	}

	@Override
	public Uni<Void> createIdentificationType(Mutiny.Session session, ISystems<?, ?> system, Enum<?> type, String description, UUID... identityToken) {
		return Definition.define(session, Definition.IDENTIFICATION_TYPE, type.toString(), description, null).replaceWithVoid();
	}

	@Override
	public Uni<IInvolvedParty<?, ?>> find(Mutiny.Session session, UUID id) {
		return WarehouseRow.byId(session, InvolvedParty.class, id).map(party -> party);
	}

	@Override
	public Uni<IInvolvedParty<?, ?>> findByID(Mutiny.Session session, UUID id) {
		return find(session, id);
	}

	@Override
	public Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedPartyIdentificationType<?, ?>, ?>>> findAllByIdentificationType(Mutiny.Session session, String type, String value) {
		return WarehouseRow.links(session, null, WarehouseRow.IDENTIFICATION, type, value, true, "InvolvedParty", false).map(rows -> {
			List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedPartyIdentificationType<?, ?>, ?>> values = new ArrayList<>();
			for (Object[] row : rows)
				values.add(new RelationshipValue<>((InvolvedParty) row[1], null, (Link) row[0]));
			return values;
		});
	}
}
