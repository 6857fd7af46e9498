// Stand-in for ActivityMaster: one link of the generic relation table (a classification, name, identification or a link to a row).
package com.guicedee.activitymaster.fsdm.warehouse;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.UUID;

@Entity
@Table(schema = "activitymaster", name = "relation")
@Getter
@Setter
@NoArgsConstructor
public class Link {
	@Id
	private UUID id;
	@Column(name = "from_row")
	private UUID fromRow;
	/** The linked row; null for a classification, name or identification. */
	@Column(name = "to_row")
	private UUID toRow;
	private String rel;
	private String name;
	private String value;
	private LocalDateTime created;

	Link(UUID fromRow, UUID toRow, String rel, String name, String value) {
		this.id = UUID.randomUUID();
		this.fromRow = fromRow;
		this.toRow = toRow;
		this.rel = rel;
		this.name = name;
		this.value = value;
		this.created = LocalDateTime.now();
	}
}
