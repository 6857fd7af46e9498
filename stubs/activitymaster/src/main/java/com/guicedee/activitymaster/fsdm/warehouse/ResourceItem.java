// Stand-in for ActivityMaster: a resource item, a typed value with data bytes.
package com.guicedee.activitymaster.fsdm.warehouse;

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
@DiscriminatorValue("ResourceItem")
public class ResourceItem extends WarehouseRow implements IResourceItem<ResourceItem, PivotBuilder> {
	/** Also the unsaved item of IResourceItemService.get(). */
	protected ResourceItem() {
	}

	ResourceItem(UUID id, String type, String value, byte[] data) {
		super(id, type, null);
		setValue(value);
		setData(data);
	}

	@Override
	public Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken) {
		return session.createSelectionQuery("select e.data from ResourceItem e where e.id = :id", byte[].class)
		              .setParameter("id", getId())
		              .getSingleResultOrNull()
		              .map(data -> data == null ? new byte[0] : data);
	}

	@Override
	public PivotBuilder builder(Mutiny.Session session) {
		return new PivotBuilder(entity());
	}

	@Override
	public Uni<List<IRelationshipValue<IResourceItem<?, ?>, IResourceItem<?, ?>, ?>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return related(session, CHILD, classification, value, entity());
	}
}
