// Stand-in for ActivityMaster's IClassification: a classification definition.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications;

public interface IClassification<J extends IClassification<J, Q>, Q> {
	String getName();
}
