// Stand-in for ActivityMaster: a definition of a name (its type: a classification under its parent, or a resource item,
// identification, arrangement, rules or event type; also an applied system update).
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Entity
@DiscriminatorValue("Definition")
public class Definition extends WarehouseRow implements IClassification<Definition, Void> {
	public static final String CLASSIFICATION = "Classification";
	public static final String RESOURCE_ITEM_TYPE = "ResourceItemType";
	public static final String IDENTIFICATION_TYPE = "IdentificationType";
	public static final String ARRANGEMENT_TYPE = "ArrangementType";
	public static final String RULES_TYPE = "RulesType";
	public static final String EVENT_TYPE = "EventType";
	public static final String SYSTEM_UPDATE = "SystemUpdate";

	protected Definition() {
	}

	Definition(String type, String name, String description, UUID parentId) {
		super(null, type, name);
		setDescription(description);
		setParentId(parentId);
	}

	/** The definition of that type and name, or a null item. */
	public static Uni<Definition> find(Mutiny.Session session, String type, String name) {
		return session.createSelectionQuery("from Definition d where d.type = :type and d.name = :name", Definition.class)
		              .setParameter("type", type)
		              .setParameter("name", name)
		              .setMaxResults(1)
		              .getSingleResultOrNull();
	}

	/** Finds the definition of that type and name, or stores it. */
	public static Uni<Definition> define(Mutiny.Session session, String type, String name, String description, UUID parentId) {
		return find(session, type, name).chain(found -> found != null ? Uni.createFrom().item(found)
				: insert(session, new Definition(type, name, description, parentId)));
	}
}
