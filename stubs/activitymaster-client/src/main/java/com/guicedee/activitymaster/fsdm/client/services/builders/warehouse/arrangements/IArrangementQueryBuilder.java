// Stand-in for ActivityMaster's IArrangementQueryBuilder.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IClassificationsValuePivot;

public interface IArrangementQueryBuilder<J extends IArrangementQueryBuilder<J, E>, E extends IArrangement<E, J>> extends IClassificationsValuePivot {
}
