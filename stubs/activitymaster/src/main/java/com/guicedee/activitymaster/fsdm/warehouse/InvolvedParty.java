// Stand-in for ActivityMaster: an involved party, with identifications, names, classifications and links.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import jakarta.persistence.NoResultException;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

@Entity
@DiscriminatorValue("InvolvedParty")
public class InvolvedParty extends WarehouseRow implements IInvolvedParty<InvolvedParty, PivotBuilder> {
	protected InvolvedParty() {
	}

	InvolvedParty(UUID id) {
		super(id, null, null);
	}

	@Override
	public PivotBuilder builder(Mutiny.Session session) {
		return new PivotBuilder(entity());
	}

	@Override
	public Uni<Void> addOrUpdateInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, NAME_TYPE, null, nameType, searchValue, value, true);
	}

	@Override
	public Uni<Void> addInvolvedPartyNameType(Mutiny.Session session, Enum<?> nameType, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, NAME_TYPE, null, nameType.toString(), null, value, true);
	}

	@Override
	public Uni<IRelationshipValue<IInvolvedParty<?, ?>, ?, ?>> findInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken) {
		return latestLink(session, NAME_TYPE, nameType, value).map(link -> new RelationshipValue<>(this, null, link));
	}

	@Override
	public Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedParty<?, ?>, ?>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return related(session, CHILD, classification, value, entity());
	}

	@Override
	public Uni<IInvolvedParty<?, ?>> findParent(Mutiny.Session session, String value, String classification, ISystems<?, ?> system, UUID... identityToken) {
		return parent(session, classification, value);
	}

	@Override
	public Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IResourceItem<?, ?>, ?>>> findResourceItemsAll(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean latest, UUID... identityToken) {
		return related(session, RESOURCE_ITEM, classification, value, "ResourceItem");
	}

	@Override
	public Uni<Void> addOrReuseProductTypes(Mutiny.Session session, String productTypeName, String classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return productType(session, productTypeName).chain(productType -> link(session, PRODUCT_TYPE, productType, classification, null, value, false));
	}

	@Override
	public Uni<Void> addOrUpdateProductTypes(Mutiny.Session session, String productTypeName, String classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return productType(session, productTypeName).chain(productType -> link(session, PRODUCT_TYPE, productType, classification, searchValue, value, true));
	}

	/** The latest product type of that name; fails with NoResultException when there is none. */
	private Uni<ProductType> productType(Mutiny.Session session, String name) {
		return ProductType.byName(session, name)
		              .onItem().ifNull().failWith(() -> new NoResultException("No product type " + name));
	}

	@Override
	public Uni<Void> addOrReuseRules(Mutiny.Session session, String classification, IRules<?, ?> rules, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, RULES, rules, classification, null, value, false);
	}

	@Override
	public Uni<Void> addOrUpdateRules(Mutiny.Session session, String classification, IRules<?, ?> rules, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, RULES, rules, classification, searchValue, value, true);
	}
}
