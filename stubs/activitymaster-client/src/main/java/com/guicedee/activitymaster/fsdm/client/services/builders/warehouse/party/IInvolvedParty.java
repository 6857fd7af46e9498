// Stand-in for ActivityMaster's IInvolvedParty: a party (farm, shed, block) with identifications, name types, classifications and links.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseEntity;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/** searchValue / value null in a find = any value. The boolean flags of the finds do not change the result here. */
public interface IInvolvedParty<J extends IInvolvedParty<J, Q>, Q extends IInvolvedPartyQueryBuilder<Q, J>> extends IWarehouseEntity {
	OffsetDateTime getEffectiveFromDate();

	Q builder(Mutiny.Session session);

	Uni<Void> addOrUpdateInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	/** Sets the party's name of that name type. */
	Uni<Void> addInvolvedPartyNameType(Mutiny.Session session, Enum<?> nameType, String value, ISystems<?, ?> system, UUID... identityToken);

	/** The latest name of that type; when there is none, a value whose getValue() is null. */
	Uni<IRelationshipValue<IInvolvedParty<?, ?>, ?, ?>> findInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

	Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedParty<?, ?>, ?>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/** The party this one is a child of under that classification, or a null item. */
	Uni<IInvolvedParty<?, ?>> findParent(Mutiny.Session session, String value, String classification, ISystems<?, ?> system, UUID... identityToken);

	Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IResourceItem<?, ?>, ?>>> findResourceItemsAll(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean latest, UUID... identityToken);

	Uni<Void> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	/** Links the latest product type of that name. */
	Uni<Void> addOrReuseProductTypes(Mutiny.Session session, String productTypeName, String classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateProductTypes(Mutiny.Session session, String productTypeName, String classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrReuseRules(Mutiny.Session session, String classification, IRules<?, ?> rules, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateRules(Mutiny.Session session, String classification, IRules<?, ?> rules, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);
}
