// Stand-in for ActivityMaster's IRulesService.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

/** A create with a null id makes a random one; a create with an existing id fails. */
public interface IRulesService<J extends IRulesService<J>> {
	Uni<IRules<?, ?>> createRules(Mutiny.Session session, String type, UUID id, String name, String description, ISystems<?, ?> system, UUID... identityToken);

	/** Finds or creates the rules type. */
	Uni<Void> createRulesType(Mutiny.Session session, Enum<?> type, ISystems<?, ?> system, UUID... identityToken);

	/** The rules, or a null item. */
	Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id);

	/** The rules linked to that item under the classification (value null = any). */
	Uni<List<IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, ?>>> findRulesByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
