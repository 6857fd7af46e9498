// Stand-in for ActivityMaster: a link as the callers see it, from a primary row to a secondary one, with its value.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RelationshipValue<P, Q> implements IRelationshipValue<P, Q, Link> {
	private final P primary;
	private final Q secondary;
	/** Null when there is no such link. */
	private final Link link;

	@Override
	public String getValue() {
		return link == null ? null : link.getValue();
	}

	@Override
	public Integer getValueAsNumber() {
		try {
			return getValue() == null ? null : Integer.valueOf(getValue().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
