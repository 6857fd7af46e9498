// Stand-in for ActivityMaster's IWarehouseTable: any warehouse row, known by its id.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import java.util.UUID;

public interface IWarehouseTable {
	UUID getId();
}
