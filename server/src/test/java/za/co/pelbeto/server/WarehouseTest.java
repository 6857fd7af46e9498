package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.ActivityMasterStart;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgConnection;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.BeforeAll;
import za.co.pelbeto.config.BootConfigServer;

import java.time.Duration;
import java.util.UUID;

/**
 * The base of the tests: drops the test database once per run, starts the host as the program does, and runs each
 * piece of work in a transaction of its own with the "GraderSystem" and its identity token.
 */
abstract class WarehouseTest {
	private static Mutiny.SessionFactory sessionFactory;

	@FunctionalInterface
	interface Work<T> {
		Uni<T> run(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken);
	}

	@BeforeAll
	static synchronized void startHost() {
		if (sessionFactory != null)
			return;
		PgConnectOptions options = new PgConnectOptions().setHost(System.getProperty("db.host", "localhost"))
		                                                 .setPort(Integer.getInteger("db.port", 5432))
		                                                 .setUser(System.getProperty("db.user", "postgres"))
		                                                 .setDatabase("postgres");
		String database = System.getProperty("db.name", "pelbeto_test");
		PgConnection.connect(IGuiceContext.get(Vertx.class), options)
		            .compose(connection -> connection.query("drop database if exists \"" + database + "\" with (force)").execute()
		                                             .andThen(done -> connection.close()))
		            .toCompletionStage().toCompletableFuture().join();
		ActivityMasterStart.start();
		sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
	}

	static <T> T inTransaction(Work<T> work) {
		IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
		return sessionFactory.withTransaction(session -> enterprises.getEnterprise(session, BootConfigServer.applicationName)
		                                                           .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                                                                                                      .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                                                                                                                             .chain(token -> work.run(session, system, token)))))
		                     .await().atMost(Duration.ofMinutes(2));
	}
}
