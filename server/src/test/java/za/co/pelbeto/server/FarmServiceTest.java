package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.services.IFarmService;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class FarmServiceTest extends WarehouseTest {
	static IFarmService<?> farms() {
		return IGuiceContext.get(IFarmService.class);
	}

	/** The farm as read back from the database after its cache entry is dropped (as after a restart). */
	static Farm<?> reload(UUID farmId) {
		return inTransaction((session, system, token) -> farms().removeCache(session, farmId, system, token)
		                                                        .chain(() -> farms().getFarm(session, farmId, system, token)));
	}

	static String json(Farm<?> farm) throws Exception {
		return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(farm);
	}

	static byte[] storedState(Farm<?> farm) {
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		return inTransaction((session, system, token) -> items.findByUUID(session, farm.getStateId()).chain(item -> item.getData(session)));
	}

	@Test
	void createReloadUpdateReload() throws Exception {
		Farm<?> farm = new Farm<>().setId(UUID.randomUUID()).setName("FarmServiceTest explicit").setAutoOpen(true);
		farm.setProjectorMessageDuration(30);
		farm.setDatabaseScriptNumber(7);
		farm.setReportServerURL("http://reports");
		farm.setPrinterName("Zebra");
		farm.setPrinterPPLB(true);
		farm.setCompressed(true);
		Block block = new Block();
		block.setId(UUID.randomUUID());
		block.setBlockNumber("B1");
		farm.addBlock(block);
		Farm<?> created = inTransaction((session, system, token) -> farms().createFarm(session, farm.getName(), farm, system, token));
		assertNotNull(created.getStateId());
		assertEquals(json(created), json(reload(created.getId())));

		CompletableFuture<UWEServerMessage> published = new CompletableFuture<>();
		MessageConsumer<UWEServerMessage> consumer = IGuiceContext.get(Vertx.class).eventBus().consumer("FarmDataFetch", message -> {
			if (created.getId().equals(message.body().getFarmId()))
				published.complete(message.body());
		});
		created.setPrinterName("Datamax");
		created.setProjectorMessageDuration(90);
		created.getBlocks().clear();
		inTransaction((session, system, token) -> farms().updateFarm(session, created.getId(), created, system, token));
		assertNotNull(published.get(10, TimeUnit.SECONDS));
		consumer.unregister();
		Farm<?> updated = reload(created.getId());
		assertEquals(json(created), json(updated));
		assertEquals("Datamax", updated.getPrinterName());
		assertTrue(updated.getBlocks().isEmpty());
	}

	@Test
	void emptyOrZeroSettingsTakeTheirDefaults() {
		Farm<?> farm = reload(inTransaction((session, system, token) -> farms().createFarm(session, "FarmServiceTest defaults", system, token)).getId());
		assertEquals(60, farm.getProjectorMessageDuration());
		assertEquals(41, farm.getDatabaseScriptNumber());
		assertEquals("ReportServer", farm.getReportServerURL());
		assertEquals("BarcodePrinter", farm.getPrinterName());
		assertEquals("FarmServiceTest defaults", farm.getName());
	}

	@Test
	void theStateIsGzippedOnlyWhenCompressedAndAnEmptyFlagMeansCompressed() throws Exception {
		for (boolean compressed : new boolean[]{true, false}) {
			Farm<?> farm = new Farm<>().setId(UUID.randomUUID()).setName("FarmServiceTest compressed " + compressed);
			farm.setCompressed(compressed);
			farm.setPrinterName("P" + compressed);
			Farm<?> created = inTransaction((session, system, token) -> farms().createFarm(session, farm.getName(), farm, system, token));
			byte[] stored = storedState(created);
			assertEquals(compressed, stored[0] == (byte) 0x1f && stored[1] == (byte) 0x8b);
			assertEquals(json(created), json(reload(created.getId())));
			if (compressed) {
				inTransaction((session, system, token) -> created.getInvolvedParty(session)
				                                                 .chain(party -> party.addOrUpdateClassification(session, FarmClassifications.FarmCompressed.name(), "", system, token)));
				assertTrue(reload(created.getId()).isCompressed());
			}
		}
	}

	@Test
	void theIdToNameMapNamesEveryFarm() {
		Farm<?> first = inTransaction((session, system, token) -> farms().createFarm(session, "FarmServiceTest map 1", system, token));
		Farm<?> second = inTransaction((session, system, token) -> farms().createFarm(session, "FarmServiceTest map 2", true, system, token));
		var map = inTransaction((session, system, token) -> farms().farmIdToNameMap(session));
		assertEquals("FarmServiceTest map 1", map.get(first.getId()));
		assertEquals("FarmServiceTest map 2", map.get(second.getId()));
	}
}
