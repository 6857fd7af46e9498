// Stand-in for ActivityMaster's rules service.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

@Singleton
public class RulesService implements IRulesService<RulesService> {
	@Override
	public Uni<IRules<?, ?>> createRules(Mutiny.Session session, String type, UUID id, String name, String description, ISystems<?, ?> system, UUID... identityToken) {
		return WarehouseRow.insert(session, new Rules(id, type, name, description)).map(rules -> rules);
	}

	@Override
	public Uni<Void> createRulesType(Mutiny.Session session, Enum<?> type, ISystems<?, ?> system, UUID... identityToken) {
		return Definition.define(session, Definition.RULES_TYPE, type.toString(), null, null).replaceWithVoid();
	}

	@Override
	public Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id) {
		return WarehouseRow.byId(session, Rules.class, id).map(rules -> rules);
	}

	@Override
	public Uni<List<IRelationshipValue<IRules<?, ?>, IResourceItem<?, ?>, ?>>> findRulesByResourceItem(Mutiny.Session session, IResourceItem<?, ?> resourceItem, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return ((WarehouseRow) resourceItem).linkedFrom(session, WarehouseRow.RESOURCE_ITEM, classification, value, "Rules");
	}
}
