// Stand-in for ActivityMaster's ResourceItemClassifications.
package com.guicedee.activitymaster.fsdm.client.services.classifications;

public enum ResourceItemClassifications {
	Icon,
	FileName,
	Size
}
