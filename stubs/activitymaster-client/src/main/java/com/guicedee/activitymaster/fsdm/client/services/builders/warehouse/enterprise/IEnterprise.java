// Stand-in for ActivityMaster's IEnterprise: the enterprise that owns the warehouse.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

public interface IEnterprise<J extends IEnterprise<J, Q>, Q> {
	String getName();
}
