// Stand-in for CerialMaster's client (com.guicedee.activitymaster.cerialmaster.client), written from this project's callers.
module com.guicedee.activitymaster.cerialmaster.client {
	requires transitive com.guicedee.activitymaster.fsdm.client;
	requires static lombok;

	exports com.guicedee.activitymaster.cerialmaster.client;
}
