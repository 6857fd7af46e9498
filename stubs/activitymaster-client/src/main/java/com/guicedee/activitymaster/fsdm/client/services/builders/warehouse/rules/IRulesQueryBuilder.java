// Stand-in for ActivityMaster's IRulesQueryBuilder.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IClassificationsValuePivot;

public interface IRulesQueryBuilder<J extends IRulesQueryBuilder<J, E>, E extends IRules<E, J>> extends IClassificationsValuePivot {
}
