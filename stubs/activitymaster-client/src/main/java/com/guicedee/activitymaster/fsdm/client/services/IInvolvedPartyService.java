// Stand-in for ActivityMaster's IInvolvedPartyService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.guicedinjection.pairing.Pair;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedPartyIdentificationType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

/** A create with a null id makes a random one; a create with an existing id fails. */
public interface IInvolvedPartyService<J extends IInvolvedPartyService<J>> {
	/** A party with the identification (key = type, value = identification value). */
	Uni<IInvolvedParty<?, ?>> create(Mutiny.Session session, ISystems<?, ?> system, UUID id, Pair<String, String> identification, boolean organisation, UUID... identityToken);

	/** Finds or creates the identification type. */
	Uni<Void> createIdentificationType(Mutiny.Session session, ISystems<?, ?> system, Enum<?> type, String description, UUID... identityToken);

	/** The party, or a null item. */
	Uni<IInvolvedParty<?, ?>> find(Mutiny.Session session, UUID id);

	/** The party, or a null item. */
	Uni<IInvolvedParty<?, ?>> findByID(Mutiny.Session session, UUID id);

	/** Every party with an identification of that type (value null = any); getValue() is the identification value. */
	Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedPartyIdentificationType<?, ?>, ?>>> findAllByIdentificationType(Mutiny.Session session, String type, String value);
}
