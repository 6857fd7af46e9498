// Stand-in for ActivityMaster's host start: injector, database and schema, enterprise, systems, updates, event-bus consumers.
package com.guicedee.activitymaster.fsdm;

import com.google.inject.Injector;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.activitymaster.fsdm.warehouse.Definition;
import com.guicedee.activitymaster.fsdm.warehouse.Enterprise;
import com.guicedee.activitymaster.fsdm.warehouse.EnterpriseService;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgConnection;
import io.vertx.sqlclient.Tuple;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.config.BootConfigServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

@Log4j2
public final class ActivityMasterStart {
	private ActivityMasterStart() {
	}

	/** Starts the host and keeps running until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		try {
			start();
		} catch (RuntimeException e) {
			log.error("ActivityMaster did not start", e);
			System.exit(1);
		}
		Thread.currentThread().join();
	}

	/**
	 * Starts the host in this process: builds the injector once (which registers the event-bus consumers), creates the
	 * database and schema when absent, finds or creates the enterprise named
	 * BootConfigServer.applicationName, registers every IActivityMasterSystem in sortOrder() order, runs every ISystemUpdate
	 * not yet applied to this database (or forced) in @SortedUpdate order, then runs the systems' postStartup. Fails when a
	 * step fails. Each call does the database steps again, so a test can reset the database and start again.
	 */
	public static synchronized Injector start() {
		Injector injector = IGuiceContext.getContext();
		createSchema(injector.getInstance(Vertx.class));
		Mutiny.SessionFactory sessionFactory = injector.getInstance(Mutiny.SessionFactory.class);
		EnterpriseService enterprises = injector.getInstance(EnterpriseService.class);
		Enterprise enterprise = sessionFactory.withTransaction(session -> enterprises.findOrCreate(session, BootConfigServer.applicationName))
		                                      .await().indefinitely();

		List<IActivityMasterSystem<?>> systems = ServiceLoader.load(IActivityMasterSystem.class).stream()
		                                                      .<IActivityMasterSystem<?>>map(provider -> provider.get())
		                                                      .sorted(Comparator.comparing(IActivityMasterSystem::sortOrder))
		                                                      .toList();
		for (IActivityMasterSystem<?> system : systems) {
			injector.injectMembers(system);
			log.info("Registering system {}", system.getSystemName());
			sessionFactory.withTransaction(session -> system.registerSystem(session, enterprise)
			                                                .chain(() -> system.createDefaults(session, enterprise)))
			              .await().indefinitely();
		}

		List<ISystemUpdate> updates = ServiceLoader.load(ISystemUpdate.class).stream()
		                                           .map(ServiceLoader.Provider::get)
		                                           .sorted(Comparator.comparing(ActivityMasterStart::sortOrder))
		                                           .toList();
		for (ISystemUpdate update : updates) {
			String name = update.getClass().getName();
			SortedUpdate order = update.getClass().getAnnotation(SortedUpdate.class);
			boolean applied = sessionFactory.withSession(session -> Definition.find(session, Definition.SYSTEM_UPDATE, name))
			                                .await().indefinitely() != null;
			if (applied && (order == null || !order.force())) {
				log.debug("Update {} was applied before", name);
				continue;
			}
			injector.injectMembers(update);
			log.info("Running update {}", name);
			sessionFactory.withTransaction(session -> update.update(session, enterprise)
			                                                .chain(done -> Boolean.TRUE.equals(done)
					                                                ? Definition.define(session, Definition.SYSTEM_UPDATE, name, null, null)
					                                                : Uni.createFrom().failure(new IllegalStateException("Update " + name + " did not complete"))))
			              .await().indefinitely();
		}

		for (IActivityMasterSystem<?> system : systems)
			sessionFactory.withTransaction(session -> system.postStartup(session, enterprise)).await().indefinitely();
		log.info("ActivityMaster started for enterprise {}", enterprise.getName());
		return injector;
	}

	private static int sortOrder(ISystemUpdate update) {
		SortedUpdate order = update.getClass().getAnnotation(SortedUpdate.class);
		return order == null ? Integer.MAX_VALUE : order.sortOrder();
	}

	/** Creates the settings' database when absent, then runs schema.sql (every statement in it is create-if-absent). */
	private static void createSchema(Vertx vertx) {
		String database = ActivityMasterModule.database();
		PgConnectOptions options = new PgConnectOptions().setHost(ActivityMasterModule.host())
		                                                 .setPort(ActivityMasterModule.port())
		                                                 .setUser(ActivityMasterModule.user());
		await(PgConnection.connect(vertx, new PgConnectOptions(options).setDatabase("postgres"))
		                  .compose(connection -> connection.preparedQuery("select 1 from pg_database where datname = $1")
		                                                   .execute(Tuple.of(database))
		                                                   .compose(rows -> rows.size() > 0 ? Future.succeededFuture()
				                                                   : connection.query("create database \"" + database.replace("\"", "\"\"") + "\"").execute())
		                                                   .andThen(done -> connection.close())));
		String schema;
		try (InputStream in = ActivityMasterStart.class.getResourceAsStream("schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		await(PgConnection.connect(vertx, new PgConnectOptions(options).setDatabase(database))
		                  .compose(connection -> connection.query(schema).execute().andThen(done -> connection.close())));
	}

	private static void await(Future<?> future) {
		future.toCompletionStage().toCompletableFuture().join();
	}
}
