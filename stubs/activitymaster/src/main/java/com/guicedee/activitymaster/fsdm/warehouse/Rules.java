// Stand-in for ActivityMaster: named, typed rules (pack instructions, packing materials).
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

@Entity
@DiscriminatorValue("Rules")
public class Rules extends WarehouseRow implements IRules<Rules, PivotBuilder> {
	protected Rules() {
	}

	Rules(UUID id, String type, String name, String description) {
		super(id, type, name);
		setDescription(description);
	}

	@Override
	public PivotBuilder builder(Mutiny.Session session) {
		return new PivotBuilder(entity());
	}

	@Override
	public Uni<Void> addOrReuseProduct(Mutiny.Session session, String classification, IProduct<?, ?> product, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, PRODUCT, product, classification, null, value, false);
	}

	@Override
	public Uni<Void> addOrUpdateProduct(Mutiny.Session session, String classification, IProduct<?, ?> product, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, PRODUCT, product, classification, searchValue, value, true);
	}

	@Override
	public Uni<List<IRelationshipValue<IRules<?, ?>, IRules<?, ?>, ?>>> findChildren(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return related(session, CHILD, classification.toString(), value, entity());
	}

	@Override
	public Uni<IRules<?, ?>> findParent(Mutiny.Session session, String value, String classification, ISystems<?, ?> system, UUID... identityToken) {
		return parent(session, classification, value);
	}

	@Override
	public Uni<IRelationshipValue<IRules<?, ?>, IProduct<?, ?>, ?>> findProduct(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken) {
		return latest(session, PRODUCT, classification, value, "Product");
	}
}
