// Stand-in for ActivityMaster: a row of the one generic warehouse table; every kind of warehouse entity is one.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.IQueryBuilderSCD;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseEntity;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityExistsException;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.reactive.mutiny.Mutiny;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The public id is unique per kind only (a shed's party and its metadata resource item share one), so the row has its own
 * key, which the links use. Methods work by id through the session they are given; every write ends with a flush.
 */
@Entity
@Table(schema = "activitymaster", name = "entity")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "kind")
@Getter
@Setter
public abstract class WarehouseRow implements IWarehouseEntity {
	static final String CLASSIFICATION = "Classification";
	static final String CHILD = "Child";
	static final String NAME_TYPE = "NameType";
	static final String IDENTIFICATION = "Identification";
	static final String RESOURCE_ITEM = "ResourceItem";
	static final String INVOLVED_PARTY = "InvolvedParty";
	static final String RULES = "Rules";
	static final String PRODUCT = "Product";
	static final String PRODUCT_TYPE = "ProductType";

	@Id
	@Column(name = "row_id")
	private UUID rowId;
	private UUID id;
	private String type;
	private String name;
	private String description;
	private String value;
	private String code;
	private byte[] data;
	/** The owner: a system's enterprise, a classification's parent. */
	@Column(name = "parent_id")
	private UUID parentId;
	/** A system's identity token. */
	private UUID token;
	@Column(name = "effective_from")
	private LocalDateTime effectiveFrom;
	@Column(name = "effective_to")
	private LocalDateTime effectiveTo;

	/** An unsaved row with no key (IResourceItemService.get()), or one being loaded. */
	protected WarehouseRow() {
	}

	/** A new row; a null id gets a random one on insert. */
	protected WarehouseRow(UUID id, String type, String name) {
		this.rowId = UUID.randomUUID();
		this.id = id;
		this.type = type;
		this.name = name;
		this.effectiveFrom = LocalDateTime.now();
		this.effectiveTo = IQueryBuilderSCD.EndOfTime;
	}

	public OffsetDateTime getEffectiveFromDate() {
		return effectiveFrom.atZone(ZoneId.systemDefault()).toOffsetDateTime();
	}

	public OffsetDateTime getEffectiveToDate() {
		return effectiveTo.atZone(ZoneId.systemDefault()).toOffsetDateTime();
	}

	/** The entity name of this kind, for queries. */
	String entity() {
		return getClass().getSimpleName();
	}

	/** This row's key; looked up by kind and id for an instance that was never stored or loaded (null when absent). */
	Uni<UUID> row(Mutiny.Session session) {
		return rowId != null ? Uni.createFrom().item(rowId) : row(session, entity(), id);
	}

	/** The key of the row of that entity name and id, or null. */
	static Uni<UUID> row(Mutiny.Session session, String entity, UUID id) {
		return session.createSelectionQuery("select e.rowId from " + entity + " e where e.id = :id", UUID.class)
		              .setParameter("id", id)
		              .getSingleResultOrNull();
	}

	/** Stores a new row, with a random id when it has none; fails with EntityExistsException when a row of that kind has the given id. */
	static <T extends WarehouseRow> Uni<T> insert(Mutiny.Session session, T row) {
		Uni<Long> taken = Uni.createFrom().item(0L);
		if (row.getId() == null)
			row.setId(UUID.randomUUID());
		else
			taken = session.createSelectionQuery("select count(e) from " + row.entity() + " e where e.id = :id", Long.class)
			               .setParameter("id", row.getId())
			               .getSingleResult();
		return taken.chain(count -> count > 0
				? Uni.createFrom().failure(new EntityExistsException(row.entity() + " " + row.getId() + " exists"))
				: session.persist(row).chain(session::flush).replaceWith(row));
	}

	/** The row of that kind and id, or null. */
	static <T extends WarehouseRow> Uni<T> byId(Mutiny.Session session, Class<T> kind, UUID id) {
		if (id == null)
			return Uni.createFrom().nullItem();
		return session.createSelectionQuery("from " + kind.getSimpleName() + " e where e.id = :id", kind)
		              .setParameter("id", id)
		              .getSingleResultOrNull();
	}

	/**
	 * Links this row to a target (null for a classification or name) under a name. An existing link of that name (and target,
	 * and value when searchValue is given) gets the value when update is set and is kept as it is otherwise; else one is added.
	 */
	Uni<Void> link(Mutiny.Session session, String rel, IWarehouseTable target, String name, String searchValue, String value, boolean update) {
		WarehouseRow to = (WarehouseRow) target;
		return row(session).chain(from -> (to == null ? Uni.createFrom().<UUID>nullItem() : to.row(session)).chain(toRow -> {
			if (from == null || (to != null && toRow == null))
				return Uni.createFrom().failure(new NoResultException("No row for " + (from == null ? entity() + " " + id : to.entity() + " " + to.getId())));
			return latestLink(session, from, toRow, rel, name, searchValue).chain(found -> {
				if (found != null && !update)
					return Uni.createFrom().voidItem();
				if (found != null)
					found.setValue(value);
				return (found != null ? Uni.createFrom().voidItem() : session.persist(new Link(from, toRow, rel, name, value))).chain(session::flush);
			});
		}));
	}

	/**
	 * The links of that name (value null = any) from the anchor row (reverse: to it; a null anchor: any row), oldest first (latest: only the
	 * newest), as [link, other row of that entity name].
	 */
	static Uni<List<Object[]>> links(Mutiny.Session session, UUID anchor, String rel, String name, String value, boolean reverse, String otherEntity, boolean latest) {
		Mutiny.SelectionQuery<Object[]> query = session.createSelectionQuery("select l, e from Link l join " + otherEntity + " e on e.rowId = "
				+ (reverse ? "l.fromRow" : "l.toRow") + " where l.rel = :rel and l.name = :name"
				+ (anchor == null ? "" : reverse ? " and l.toRow = :anchor" : " and l.fromRow = :anchor")
				+ (value == null ? "" : " and l.value = :value") + " order by l.created" + (latest ? " desc" : ""), Object[].class)
		                                               .setParameter("rel", rel)
		                                               .setParameter("name", name);
		if (anchor != null)
			query.setParameter("anchor", anchor);
		if (value != null)
			query.setParameter("value", value);
		return (latest ? query.setMaxResults(1) : query).getResultList();
	}

	/** The links as above from this row (reverse: to it); none when the row is not stored. */
	Uni<List<Object[]>> links(Mutiny.Session session, String rel, String name, String value, boolean reverse, String otherEntity, boolean latest) {
		return row(session).chain(anchor -> anchor == null ? Uni.createFrom().item(new ArrayList<>()) : links(session, anchor, rel, name, value, reverse, otherEntity, latest));
	}

	/** The linked rows as relationship values with this row as primary. */
	@SuppressWarnings("unchecked")
	<P, Q> Uni<List<IRelationshipValue<P, Q, ?>>> related(Mutiny.Session session, String rel, String name, String value, String otherEntity) {
		return links(session, rel, name, value, false, otherEntity, false).map(rows -> {
			List<IRelationshipValue<P, Q, ?>> values = new ArrayList<>();
			for (Object[] row : rows)
				values.add(new RelationshipValue<>((P) this, (Q) row[1], (Link) row[0]));
			return values;
		});
	}

	/** The rows of that entity name linking to this one under that name (value null = any), as relationship values with them as primary. */
	@SuppressWarnings("unchecked")
	<P, Q> Uni<List<IRelationshipValue<P, Q, ?>>> linkedFrom(Mutiny.Session session, String rel, String name, String value, String otherEntity) {
		return links(session, rel, name, value, true, otherEntity, false).map(rows -> {
			List<IRelationshipValue<P, Q, ?>> values = new ArrayList<>();
			for (Object[] row : rows)
				values.add(new RelationshipValue<>((P) row[1], (Q) this, (Link) row[0]));
			return values;
		});
	}

	/** The latest linked row as a relationship value, or a null item. */
	@SuppressWarnings("unchecked")
	<P, Q> Uni<IRelationshipValue<P, Q, ?>> latest(Mutiny.Session session, String rel, String name, String value, String otherEntity) {
		return links(session, rel, name, value, false, otherEntity, true).map(rows -> rows.isEmpty() ? null : new RelationshipValue<>((P) this, (Q) rows.get(0)[1], (Link) rows.get(0)[0]));
	}

	/** The latest row this one is a child of under that name, or a null item. */
	@SuppressWarnings("unchecked")
	<T> Uni<T> parent(Mutiny.Session session, String name, String value) {
		return links(session, CHILD, name, value, true, entity(), true).map(rows -> rows.isEmpty() ? null : (T) rows.get(0)[1]);
	}

	/** The latest link of that name from the row (to the target row when given, with the value when given), or a null item. */
	static Uni<Link> latestLink(Mutiny.Session session, UUID from, UUID to, String rel, String name, String value) {
		Mutiny.SelectionQuery<Link> query = session.createSelectionQuery("from Link l where l.fromRow = :from and l.rel = :rel and l.name = :name"
				+ (to == null ? "" : " and l.toRow = :to") + (value == null ? "" : " and l.value = :value") + " order by l.created desc", Link.class)
		                                           .setParameter("from", from)
		                                           .setParameter("rel", rel)
		                                           .setParameter("name", name);
		if (to != null)
			query.setParameter("to", to);
		if (value != null)
			query.setParameter("value", value);
		return query.setMaxResults(1).getSingleResultOrNull();
	}

	/** The latest link of a classification or name (value null = any) from this row, or a null item. */
	Uni<Link> latestLink(Mutiny.Session session, String rel, String name, String value) {
		return row(session).chain(from -> latestLink(session, from, null, rel, name, value));
	}

	@Override
	public Uni<Void> addOrReuseClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification.toString(), null, value, false);
	}

	@Override
	public Uni<Void> addOrReuseClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification, null, value, false);
	}

	@Override
	public Uni<Void> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification.toString(), null, value, true);
	}

	@Override
	public Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification, null, value, true);
	}

	@Override
	public Uni<Void> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification.toString(), searchValue, value, true);
	}

	@Override
	public Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CLASSIFICATION, null, classification, searchValue, value, true);
	}

	@Override
	public Uni<IRelationshipValue<?, ?, ?>> findClassification(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken) {
		return findClassification(session, classification.toString(), system, identityToken);
	}

	@Override
	public Uni<IRelationshipValue<?, ?, ?>> findClassification(Mutiny.Session session, String classification, ISystems<?, ?> system, UUID... identityToken) {
		return latestLink(session, CLASSIFICATION, classification, null).map(link -> new RelationshipValue<>(this, null, link));
	}

	@Override
	public Uni<Void> addChild(Mutiny.Session session, IWarehouseTable child, String classification, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, CHILD, child, classification, null, value, true);
	}

	public Uni<Void> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, RESOURCE_ITEM, resourceItem, classification, searchValue, value, true);
	}

	public Uni<Void> addOrReuseResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem, String value, ISystems<?, ?> system, UUID... identityToken) {
		return link(session, RESOURCE_ITEM, resourceItem, classification, null, value, false);
	}
}
