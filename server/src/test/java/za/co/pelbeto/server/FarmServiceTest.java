/*
 * Tests farm storage. A farm's settings live in a JSON state resource, plain or gzipped, and farms
 * are compared by serializing them whole with the injected object mapper. The tests cover create,
 * reload and update with its event-bus publish, defaults for empty settings, state that is empty
 * or unreadable, listing a farm that is not cached, and the id-to-name map.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.server.dbfields.FarmClassifications;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class FarmServiceTest extends WarehouseTest {
	/**
	 * Serializes with the application's default mapper, so two farms compare on every field that
	 * mapper writes.
	 */
	static String json(Farm<?> farm) throws Exception {
		return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(farm);
	}

	@Test
	void createReloadUpdateReload() throws Exception {
		Farm<?> farm = new Farm<>().setId(UUID.randomUUID()).setName("FarmServiceTest explicit").setAutoOpen(true);
		farm.setProjectorMessageDuration(30);
		farm.setDatabaseScriptNumber(7);
		farm.setReportServerURL("http://reports");
		farm.setPrinterName("Zebra");
		farm.setPrinterPPLB(true);
		Farm<?> created = inTransaction((session, system, token) -> farms().createFarm(session, farm.getName(), farm, system, token));
		// Uncompressed state is stored as raw JSON text, so its first byte is the object's opening
		// brace.
		assertEquals('{', state(created)[0]);
		Farm<?> loaded = reload(created.getId());
		assertEquals(json(created), json(loaded));
		// The created-on time is also kept as a classification on the farm's party, holding
		// String.valueOf of the same timestamp.
		assertEquals(inTransaction((session, system, token) -> created.getInvolvedParty(session)
		                                                             .chain(party -> party.findClassification(session, FarmClassifications.FarmCreatedOn, system, token))
		                                                             .map(value -> value.getValue())), String.valueOf(loaded.getCreatedOn()));

		CompletableFuture<JsonObject> published = new CompletableFuture<>();
		// Registered before the update so the publish cannot be missed. The farmId filter ignores
		// messages about farms from other tests that share the event bus.
		MessageConsumer<String> consumer = IGuiceContext.get(Vertx.class).eventBus().consumer("FarmDataFetch", message -> {
			JsonObject body = new JsonObject(message.body());
			if (created.getId().toString().equals(body.getString("farmId")))
				published.complete(body);
		});
		created.setPrinterName("Datamax");
		created.setProjectorMessageDuration(90);
		inTransaction((session, system, token) -> farms().updateFarm(session, created.getId(), created, system, token));
		// get throws TimeoutException after 10 seconds, which fails the test if updateFarm did not
		// publish on FarmDataFetch.
		assertNotNull(published.get(10, TimeUnit.SECONDS));
		// Unregistered before further work so the handler does not outlive the test.
		consumer.unregister();
		Farm<?> updated = reload(created.getId());
		assertEquals(json(created), json(updated));
		assertEquals("Datamax", updated.getPrinterName());
		// An update moves lastUpdated past the creation time and leaves createdOn as first stored.
		assertTrue(updated.getLastUpdated().isAfter(loaded.getCreatedOn()) && updated.getCreatedOn().equals(loaded.getCreatedOn()));
	}

	@Test
	void emptyOrZeroSettingsTakeTheirDefaults() {
		// Reloading a farm made by farm(name) must give these fixed values, and the name must come
		// back unchanged.
		Farm<?> farm = reload(farm("FarmServiceTest defaults").getId());
		assertEquals(60, farm.getProjectorMessageDuration());
		assertEquals(41, farm.getDatabaseScriptNumber());
		assertEquals("ReportServer", farm.getReportServerURL());
		assertEquals("BarcodePrinter", farm.getPrinterName());
		assertEquals("FarmServiceTest defaults", farm.getName());
	}

	@Test
	void aCompressedFarmIsStoredGzippedAndAnEmptyFlagMeansCompressed() throws Exception {
		Farm<?> farm = new Farm<>().setId(UUID.randomUUID()).setName("FarmServiceTest compressed");
		farm.setCompressed(true);
		Farm<?> created = inTransaction((session, system, token) -> farms().createFarm(session, farm.getName(), farm, system, token));
		byte[] stored = state(created);
		// 0x1f followed by 0x8b is the two-byte header every gzip stream begins with, so the state
		// was compressed on write.
		assertTrue(stored[0] == (byte) 0x1f && stored[1] == (byte) 0x8b);
		assertEquals(json(created), json(reload(created.getId())));
		inTransaction((session, system, token) -> created.getInvolvedParty(session)
		                                                 .chain(party -> party.addOrUpdateClassification(session, FarmClassifications.FarmCompressed.name(), "", system, token)));
		assertTrue(reload(created.getId()).isCompressed());
	}

	@Test
	void aFarmWhoseStateIsNotYetSavedReadsItsSettings() {
		Farm<?> farm = new Farm<>().setId(UUID.randomUUID()).setName("FarmServiceTest unsaved");
		farm.setPrinterPPLB(true);
		Farm<?> created = inTransaction((session, system, token) -> farms().createFarm(session, farm.getName(), farm, system, token));
		// Replaces the state with zero bytes. printerPPLB still reads true, so the reload takes
		// settings from outside the state when no state is saved.
		inTransaction((session, system, token) -> IGuiceContext.get(IResourceItemService.class).updateResourceData(session, new byte[0], created.getStateId()));
		assertTrue(reload(created.getId()).isPrinterPPLB());
	}

	@Test
	void anUnreadableCompressedStateIsSavedToAFileAsUnreadable() throws Exception {
		Farm<?> farm = new Farm<>().setId(UUID.randomUUID()).setName("FarmServiceTest corrupt");
		farm.setCompressed(true);
		Farm<?> created = inTransaction((session, system, token) -> farms().createFarm(session, farm.getName(), farm, system, token));
		inTransaction((session, system, token) -> IGuiceContext.get(IResourceItemService.class).updateResourceData(session, "not gzip".getBytes(), created.getStateId()));
		// Outside management the process exits on unreadable farm state; in management the raw state is saved to a file first.
		System.setProperty("management", "true");
		try {
			reload(created.getId());
		} finally {
			System.clearProperty("management");
		}
		// Files.list opens a directory stream that try-with-resources closes. orElseThrow fails
		// the test when no file named farm-state-<id> was written.
		try (var saved = Files.list(Path.of("."))) {
			Path file = saved.filter(path -> path.getFileName().toString().startsWith("farm-state-" + created.getId())).findFirst().orElseThrow();
			// The file holds the stored bytes unchanged, and the test deletes it from the working
			// directory afterwards.
			assertEquals("not gzip", Files.readString(file));
			Files.delete(file);
		}
	}

	@Test
	void allFarmsIncludesAFarmThatIsNotCached() {
		Farm<?> cached = farm("FarmServiceTest cached"), notCached = farm("FarmServiceTest not cached");
		// Removes one farm from the cache, and replaceWith(true) gives the transaction a plain
		// item to return.
		inTransaction((session, system, token) -> farms().removeCache(session, notCached.getId(), system, token).replaceWith(true));
		List<UUID> all = inTransaction((session, system, token) -> farms().getAllFarms(session)).stream().map(Farm::getId).toList();
		// Uses containsAll rather than equality, because farms from other tests are listed too.
		assertTrue(all.containsAll(List.of(cached.getId(), notCached.getId())));
	}

	@Test
	void theIdToNameMapNamesTheFarm() {
		Farm<?> farm = farm("FarmServiceTest map");
		assertEquals("FarmServiceTest map", inTransaction((session, system, token) -> farms().farmIdToNameMap(session)).get(farm.getId()));
	}
}
