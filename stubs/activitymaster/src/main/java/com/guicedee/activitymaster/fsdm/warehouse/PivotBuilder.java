// Stand-in for ActivityMaster: the query builder of resource items, parties, arrangements and rules (the classification pivot).
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedPartyQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRulesQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import lombok.RequiredArgsConstructor;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@RequiredArgsConstructor
public class PivotBuilder implements IResourceItemQueryBuilder<PivotBuilder, ResourceItem>, IInvolvedPartyQueryBuilder<PivotBuilder, InvolvedParty>,
		IArrangementQueryBuilder<PivotBuilder, Arrangement>, IRulesQueryBuilder<PivotBuilder, Rules> {
	/** The entity name of the kind of row. */
	private final String entity;

	@Override
	public Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String firstName, String entityId, ISystems<?, ?> system, UUID[] identityToken, String... moreNames) {
		List<String> names = new ArrayList<>();
		names.add(firstName);
		names.addAll(Arrays.asList(moreNames));
		return WarehouseRow.row(session, entity, UUID.fromString(entityId))
		              .chain(row -> row == null ? Uni.createFrom().item(new ArrayList<>()) : session
				              .createSelectionQuery("from Link l where l.fromRow = :row and l.rel = :rel and l.name in :names order by l.created", Link.class)
				              .setParameter("row", row)
				              .setParameter("rel", WarehouseRow.CLASSIFICATION)
				              .setParameter("names", names)
				              .getResultList()
				              .map(links -> {
					              Map<String, String> values = new HashMap<>();
					              for (Link link : links)
						              values.put(link.getName(), link.getValue());
					              Object[] cells = new Object[names.size() + 1];
					              cells[0] = entityId;
					              for (int i = 0; i < names.size(); i++)
						              cells[i + 1] = Objects.requireNonNullElse(values.get(names.get(i)), "");
					              List<Object[]> rows = new ArrayList<>();
					              rows.add(cells);
					              return rows;
				              }));
	}
}
