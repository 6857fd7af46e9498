// Stand-in for ActivityMaster's IResourceItemQueryBuilder.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IClassificationsValuePivot;

public interface IResourceItemQueryBuilder<J extends IResourceItemQueryBuilder<J, E>, E extends IResourceItem<E, J>> extends IClassificationsValuePivot {
}
