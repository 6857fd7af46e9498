// Stand-in for ActivityMaster (com.guicedee.activitymaster.fsdm): the warehouse on PostgreSQL and the host's start.
module com.guicedee.activitymaster.fsdm {
	requires transitive com.guicedee.activitymaster.fsdm.client;
	requires za.co.pelbeto.config;
	requires org.hibernate.orm.core;
	requires java.naming;
	requires io.vertx.client.sql;
	requires io.vertx.client.sql.pg;
	requires static lombok;

	exports com.guicedee.activitymaster.fsdm;
	exports com.guicedee.activitymaster.fsdm.db.abstraction.builders;
	exports com.guicedee.activitymaster.fsdm.warehouse;

	opens com.guicedee.activitymaster.fsdm to com.google.guice;
	opens com.guicedee.activitymaster.fsdm.warehouse to com.google.guice, org.hibernate.orm.core;

	uses com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;
	uses com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;

	provides com.guicedee.guicedinjection.interfaces.IGuiceModule with com.guicedee.activitymaster.fsdm.ActivityMasterModule;
}
