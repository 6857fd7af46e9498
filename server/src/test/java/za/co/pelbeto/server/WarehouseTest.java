package za.co.pelbeto.server;

import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications;
import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialResourceItemTypes;
import com.guicedee.activitymaster.fsdm.ActivityMasterStart;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgConnection;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.BeforeAll;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The base of the tests: drops the test database once per run, starts the host as the program does, and runs each
 * piece of work in a transaction of its own with the "GraderSystem" and its identity token. It also holds the helpers
 * that several test classes share.
 */
abstract class WarehouseTest {
	static final IUWESystem UWE = new IUWESystem() {};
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

	static IFarmService<?> farms() {
		return IGuiceContext.get(IFarmService.class);
	}

	static Farm<?> farm(String name) {
		return inTransaction((session, system, token) -> farms().createFarm(session, name, system, token));
	}

	/** The farm as read back from the database after its cache entry is dropped (as after a restart). */
	static Farm<?> reload(UUID farmId) {
		return inTransaction((session, system, token) -> farms().removeCache(session, farmId, system, token)
		                                                        .chain(() -> farms().getFarm(session, farmId, system, token)));
	}

	/** The bytes of the farm's FarmState item. */
	static byte[] state(Farm<?> farm) {
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		return inTransaction((session, system, token) -> items.findByUUID(session, farm.getStateId()).chain(item -> item.getData(session)));
	}

	/** A new farm with the named sheds, each with 250 kg maximum packing. */
	static Farm<?> farmWithSheds(String farmName, String... shedNames) {
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		return inTransaction((session, system, token) -> {
			Uni<Farm<?>> chain = farms().createFarm(session, farmName, system, token);
			for (String name : shedNames) {
				PackingShed<?> shed = new PackingShed<>();
				shed.setMaxPackKG(250);
				chain = chain.call(farm -> sheds.createPackshed(session, farm.getId(), name, shed, system, token));
			}
			return chain;
		});
	}

	/** The farm's first shed. */
	static PackingShed<?> shed(Farm<?> farm) {
		return farm.getPackingSheds().get(0);
	}

	/** A server on the port with a CerialMaster serial-port item (of that device type when given) as its connection. */
	static Server server(int number, int port, String deviceType) {
		Server server = new Server();
		server.setServerNumber(number);
		server.getConnection().setComPort(port);
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		server.getConnection().setId(inTransaction((session, system, token) -> items.create(session, CerialResourceItemTypes.SerialConnectionPort.toString(), "COM" + port, system, token)
				.call(item -> item.addOrUpdateClassification(session, CerialMasterClassifications.ComPortNumber, "" + port, system, token))
				.call(item -> deviceType == null ? Uni.createFrom().voidItem()
				                                 : item.addOrUpdateClassification(session, CerialMasterClassifications.ComPortDeviceType, deviceType, system, token))
				.map(item -> (UUID) item.getId())));
		return server;
	}

	/** Adds the server to the farm's first shed and creates the graders on it. */
	static void createOn(Farm<?> farm, Server server, Grader... graders) {
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		IGraderService<?> graderService = IGuiceContext.get(IGraderService.class);
		IServerService<?> servers = IGuiceContext.get(IServerService.class);
		PackingShed<?> shed = shed(farm);
		inTransaction((session, system, token) -> {
			Uni<?> chain = sheds.addServer(session, farm.getId(), shed.getName(), shed, server, system, token);
			for (Grader grader : graders)
				chain = chain.chain(() -> graderService.createGrader(session, farm.getName(), farm, shed.getName(), shed, server, grader.getGraderNumber(), grader, system, token))
				             .chain(() -> servers.addGrader(session, farm.getName(), farm, shed.getName(), shed, server.getServerNumber(), server, grader, system, token));
			return chain.replaceWithVoid();
		});
	}

	/** A new category in the farm with a new material of each name in it: the materials. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static List<Material<?>> materials(Farm<?> farm, String... names) {
		IMaterialsService<?> materials = IGuiceContext.get(IMaterialsService.class);
		MaterialCategory category = new MaterialCategory();
		List<Material<?>> made = new ArrayList<>();
		return inTransaction((session, system, token) -> {
			Uni<?> chain = materials.createMaterialCategory(session, farm.getName(), farm, "Materials of " + farm.getName(), category, system, token);
			for (String name : names) {
				Material material = new Material();
				made.add(material);
				chain = chain.chain(() -> materials.createMaterial(session, farm.getName(), farm, category.getName(), category, name, material, system, token));
			}
			return chain.replaceWith(made);
		});
	}

	static PackInstruction instruction(Farm<?> farm, String name, PackInstruction instruction) {
		IPackInstructionService<?> instructions = IGuiceContext.get(IPackInstructionService.class);
		return inTransaction((session, system, token) -> instructions.createPackInstruction(session, farm.getName(), farm, name, instruction, system, token));
	}

	/** A farm with a shed whose server carries the graders, and a session planned on that shed. */
	record Planned(Farm<?> farm, PackingShed<?> shed, PackingSession<?> session) {
	}

	static Planned plan(String name, Integer... graders) {
		Farm<?> farm = farmWithSheds(name, name + " shed");
		createOn(farm, server(1, 90, null), Arrays.stream(graders).map(n -> new Grader().setGraderNumber(n)).toArray(Grader[]::new));
		return new Planned(farm, shed(farm), planSession(farm, shed(farm), name + " session", null));
	}

	/** A new session on the shed, copied from the session of that id when one is given. */
	static PackingSession<?> planSession(Farm<?> farm, PackingShed<?> shed, String name, UUID copied) {
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		return inTransaction((session, system, token) -> sessions.planNewSession(session, farm.getName(), farm, shed.getName(), shed, name, copied, system, token));
	}

	/** A new line of the planned session, as planNewSession adds one. */
	static Uni<SessionLine> createLine(Mutiny.Session s, Planned p, String name, ISystems<?, ?> sys, UUID tok) {
		SessionLine line = new SessionLine();
		line.setName(name);
		p.session().addLine(line);
		ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
		return lines.createSessionLine(s, p.farm().getName(), p.farm(), p.shed().getName(), p.shed(), name, p.session(), line, sys, tok);
	}

	/** A new station served by the grader of its number, put on the line as planNewSession does. */
	static Uni<Station<?>> createStation(Mutiny.Session s, Planned p, SessionLine line, int number, ISystems<?, ?> sys, UUID tok) {
		IStationService<?> stations = IGuiceContext.get(IStationService.class);
		return stations.createStation(s, p.farm().getName(), p.farm(), p.shed().getName(), line, number, station(number), p.session(), null, sys, tok)
		               .invoke(created -> line.addStation(created, p.session()));
	}

	static Station<?> station(int number) {
		Station<?> station = new Station<>();
		station.setStationNumber(number);
		station.setGraderNumber(number);
		return station;
	}

	/** Drops the sessions and the farm from the services' caches, as a restart does. */
	static void evict(Farm<?> farm, PackingSession<?>... evicted) throws ReflectiveOperationException {
		Field cache = PackingSessionService.class.getDeclaredField("sessions");
		cache.setAccessible(true);
		for (PackingSession<?> evict : evicted)
			((Map<?, ?>) cache.get(null)).remove(evict.getId());
		inTransaction((session, system, token) -> farms().removeCache(session, farm.getId(), system, token).replaceWith(true));
	}

	/** The session loaded again after a restart. */
	static PackingSession<?> reload(Farm<?> farm, PackingSession<?> packingSession) throws ReflectiveOperationException {
		evict(farm, packingSession);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		return inTransaction((session, system, token) -> sessions.getSession(session, packingSession.getId()));
	}
}
