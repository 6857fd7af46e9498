// Stand-in for ActivityMaster's Guice bindings: the warehouse services and the Hibernate Reactive session factory.
package com.guicedee.activitymaster.fsdm;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.warehouse.*;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import io.vertx.core.Vertx;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.cfg.Configuration;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactiveServiceRegistryBuilder;
import org.hibernate.reactive.vertx.VertxInstance;
import org.hibernate.reactive.vertx.impl.ProvidedVertxInstance;

import java.util.List;

/** Services are bound under the wildcard key (IXService<?>) and the raw class. */
public class ActivityMasterModule extends AbstractModule implements IGuiceModule<ActivityMasterModule> {
	/** The database settings, from system properties. */
	static String host() {
		return System.getProperty("db.host", "localhost");
	}

	static int port() {
		return Integer.parseInt(System.getProperty("db.port", "5432"));
	}

	static String database() {
		return System.getProperty("db.name", "pelbeto");
	}

	static String user() {
		return System.getProperty("db.user", "postgres");
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void configure() {
		bind(new TypeLiteral<IClassificationService<?>>() {}).to(ClassificationService.class);
		bind(IClassificationService.class).to(ClassificationService.class);
		bind(new TypeLiteral<IResourceItemService<?>>() {}).to(ResourceItemService.class);
		bind(IResourceItemService.class).to(ResourceItemService.class);
		bind(new TypeLiteral<IInvolvedPartyService<?>>() {}).to(InvolvedPartyService.class);
		bind(IInvolvedPartyService.class).to(InvolvedPartyService.class);
		bind(new TypeLiteral<IArrangementsService<?>>() {}).to(ArrangementsService.class);
		bind(IArrangementsService.class).to(ArrangementsService.class);
		bind(new TypeLiteral<IRulesService<?>>() {}).to(RulesService.class);
		bind(IRulesService.class).to(RulesService.class);
		bind(new TypeLiteral<IProductService<?>>() {}).to(ProductService.class);
		bind(IProductService.class).to(ProductService.class);
		bind(new TypeLiteral<IEventService<?>>() {}).to(EventService.class);
		bind(IEventService.class).to(EventService.class);
		bind(new TypeLiteral<IEnterpriseService<?>>() {}).to(EnterpriseService.class);
		bind(IEnterpriseService.class).to(EnterpriseService.class);
		bind(new TypeLiteral<ISystemsService<?>>() {}).to(SystemsService.class);
		bind(ISystemsService.class).to(SystemsService.class);
	}

	/** Hibernate Reactive on the settings' PostgreSQL, sharing GuicedEE's Vert.x; the schema comes from schema.sql. */
	@Provides
	@Singleton
	Mutiny.SessionFactory sessionFactory(Vertx vertx) {
		Configuration configuration = new Configuration();
		for (Class<?> entity : List.of(WarehouseRow.class, ResourceItem.class, InvolvedParty.class, Arrangement.class, Rules.class, Product.class,
				ProductType.class, Event.class, Enterprise.class, Systems.class, Definition.class, Link.class))
			configuration.addAnnotatedClass(entity);
		configuration.setProperty("hibernate.connection.url", "jdbc:postgresql://" + host() + ":" + port() + "/" + database());
		configuration.setProperty("hibernate.connection.username", user());
		configuration.setProperty("hibernate.connection.pool_size", "10");
		configuration.setProperty("hibernate.boot.allow_jdbc_metadata_access", "false");
		StandardServiceRegistry registry = new ReactiveServiceRegistryBuilder()
				.applySettings(configuration.getProperties())
				.addService(VertxInstance.class, new ProvidedVertxInstance(vertx))
				.build();
		return configuration.buildSessionFactory(registry).unwrap(Mutiny.SessionFactory.class);
	}
}
