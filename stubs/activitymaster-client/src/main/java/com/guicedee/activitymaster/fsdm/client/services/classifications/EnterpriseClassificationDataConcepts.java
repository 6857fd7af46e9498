// Stand-in for ActivityMaster's EnterpriseClassificationDataConcepts: the kind of row a classification applies to.
package com.guicedee.activitymaster.fsdm.client.services.classifications;

public enum EnterpriseClassificationDataConcepts {
	ArrangementXClassification,
	ArrangementXResourceItem,
	EventXClassification
}
