// Stand-in for ActivityMaster's DefaultClassifications.
package com.guicedee.activitymaster.fsdm.client.services.classifications;

public enum DefaultClassifications {
	NoClassification;

	/** The stored classification name. */
	public String classificationValue() {
		return name();
	}
}
