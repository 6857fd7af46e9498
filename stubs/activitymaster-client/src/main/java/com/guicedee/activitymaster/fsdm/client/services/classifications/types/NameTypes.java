// Stand-in for ActivityMaster's NameTypes: the name types of involved parties.
package com.guicedee.activitymaster.fsdm.client.services.classifications.types;

public enum NameTypes {
	FirstNameType,
	SurnameType,
	PreferredNameType,
	CommonNameType
}
