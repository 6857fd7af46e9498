// Stand-in for ActivityMaster's ISystems: a registered system of an enterprise.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

public interface ISystems<J extends ISystems<J, Q>, Q> {
	String getName();

	IEnterprise<?, ?> getEnterprise();
}
