// Stand-in for ActivityMaster's client API (com.guicedee.activitymaster.fsdm.client), written from this project's callers.
module com.guicedee.activitymaster.fsdm.client {
	requires transitive com.guicedee.client;
	requires transitive hibernate.reactive.core;
	requires transitive jakarta.persistence;
	requires transitive io.smallrye.mutiny;
	requires transitive jakarta.validation;
	requires transitive org.apache.commons.lang3;

	exports com.guicedee.activitymaster.fsdm.client.services;
	exports com.guicedee.activitymaster.fsdm.client.services.administration;
	exports com.guicedee.activitymaster.fsdm.client.services.builders;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications;
	exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;
	exports com.guicedee.activitymaster.fsdm.client.services.classifications;
	exports com.guicedee.activitymaster.fsdm.client.services.classifications.types;
	exports com.guicedee.activitymaster.fsdm.client.services.systems;
}
