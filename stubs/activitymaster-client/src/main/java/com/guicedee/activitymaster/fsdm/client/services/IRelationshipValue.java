// Stand-in for ActivityMaster's IRelationshipValue: a link from a primary row to a secondary one, with its value.
package com.guicedee.activitymaster.fsdm.client.services;

/** P the row the link starts from, Q the linked row, V the link's own type. */
public interface IRelationshipValue<P, Q, V> {
	P getPrimary();

	Q getSecondary();

	String getValue();

	/** The value as a number, or null when it is not one. */
	Integer getValueAsNumber();
}
