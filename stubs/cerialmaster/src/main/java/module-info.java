// Stand-in for CerialMaster (com.guicedee.activitymaster.cerialmaster): its enumerations, written from this project's callers.
module com.guicedee.activitymaster.cerialmaster {
	requires transitive com.guicedee.activitymaster.fsdm.client;

	exports com.guicedee.activitymaster.cerialmaster.services.enumerations;
}
