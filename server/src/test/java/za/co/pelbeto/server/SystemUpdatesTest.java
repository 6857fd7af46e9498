/*
 * Checks the updates that migrate stored farms: decompressing farm state, taking sheds offline and
 * settling the system farm, shed and session, re-encoding large material images, and cleaning farm
 * JSON. Each test builds a farm through the services with farm(), runs one update through run() or
 * runAsTheSoleFarm(), then reloads the farm or reads its stored data. Implementing IUWESystem
 * gives the tests the getters and setters for the system farm, shed and session ids.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.UWEConstants;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.extensions.FarmJSONCleanupUpdate;
import za.co.pelbeto.server.extensions.UWE2024FarmDecompressionUpdate;
import za.co.pelbeto.server.extensions.UWE2024ImageSizeCompressionUpdate;
import za.co.pelbeto.server.extensions.UWE2024Update;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IMaterialsService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The updates that migrate stored farms, run as the start runs them (member-injected, in a transaction) on farms, sheds,
 * materials and sessions made through the services.
 */
class SystemUpdatesTest extends WarehouseTest implements IUWESystem {
	/**
	 * A farm named "Updates " + test made through the services: its shed with a server, an enabled grader online and a
	 * scanner, a planned session (which becomes the system session), one material per image.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Farm<?> farm(String test, boolean compressed, boolean system, byte[]... images) {
		String name = "Updates " + test;
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		IMaterialsService<?> materials = IGuiceContext.get(IMaterialsService.class);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		// The compressed and system flags are set before creation, so the farm is stored in that
		// form.
		Farm<?> farm = new Farm<>().setName(name);
		farm.setCompressed(compressed);
		farm.setSystem(system);
		PackingShed<?> shed = new PackingShed<>();
		Server server = new Server();
		server.setServerNumber(1);
		Grader grader = new Grader();
		grader.setGraderNumber(1);
		grader.setEnabled(true);
		grader.setStatus(GraderStatus.Online);
		// The grader goes onto the server and the scanner onto the shed before the shed is
		// created, so they are stored with it.
		server.addGrader(grader, shed);
		UWEGraderScannerDefinition scanner = new UWEGraderScannerDefinition();
		scanner.setComPort(7);
		scanner.setComPortStatus("Online");
		shed.getScanners().add(scanner);
		MaterialCategory category = new MaterialCategory();
		return inTransaction((session, sys, token) -> {
			// Farm, shed, server, session and category are created in that order, each step using
			// the previous one's result.
			Uni<?> made = farms.createFarm(session, name, farm, sys, token)
			                   .chain(f -> sheds.createPackshed(session, f.getId(), name + " shed", shed, sys, token))
			                   .chain(s -> sheds.addServer(session, farm.getId(), s.getName(), s, server, sys, token))
			                   .chain(s -> sessions.planNewSession(session, name, farm, s.getName(), s, name + " session", null, sys, token))
			                   .chain(s -> materials.createMaterialCategory(session, name, farm, name + " category", category, sys, token));
			// Image numbers start at 1 while the file name uses the zero-based index.
			for (int i = 0; i < images.length; i++) {
				Material material = new Material<>();
				MaterialImage<?> image = new MaterialImage<>();
				image.setImageNumber(i + 1);
				image.setFileName(name + i + ".png");
				material.setImages(image);
				// Copied into a local so each lambda captures its own image bytes.
				byte[] bytes = images[i];
				// Reassigning made appends one material and its image per image, so they are
				// created in turn inside the same transaction.
				made = made.chain(() -> materials.createMaterial(session, name, farm, category.getName(), category, name + " material " + image.getImageNumber(), material, sys, token))
				           .chain(m -> materials.createMaterialImage(session, name, farm, category.getName(), material.getName(), material, image.getImageNumber(), image, bytes, sys, token));
			}
			// The farm object, now holding everything made above, is stored last.
			return made.chain(() -> farms.updateCache(session, farm.getId(), farm, sys, token));
		});
	}

	/** A picture of noise as PNG: side 300 gives about 270 kB, side 20 about 1.2 kB. */
	private static byte[] png(int side) {
		// Noise barely compresses, so the PNG is close to 3 bytes per pixel: 300 × 300 × 3 =
		// 270,000 bytes and 20 × 20 × 3 = 1,200 bytes.
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		// Seeding with the side makes a given side always yield the same bytes.
		Random random = new Random(side);
		for (int x = 0; x < side; x++)
			for (int y = 0; y < side; y++)
				image.setRGB(x, y, random.nextInt());
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the update as the start does: member-injected, in a transaction of its own. */
	private static void run(Class<? extends ISystemUpdate> type) {
		// Fetched from Guice so its members are injected, then run against the system's
		// enterprise; the result must be true.
		ISystemUpdate update = IGuiceContext.get(type);
		assertEquals(true, inTransaction((session, system, token) -> update.update(session, system.getEnterprise())));
	}

	@Test
	void decompressionStoresACompressedFarmUncompressed() {
		Farm<?> farm = farm("decompression", true, false);
		// Before the update the state's first byte is 0x1f; afterwards it is '{', the start of a
		// JSON object.
		assertEquals((byte) 0x1f, state(farm)[0]);
		run(UWE2024FarmDecompressionUpdate.class);
		assertEquals('{', state(farm)[0]);
		Farm<?> stored = reload(farm.getId());
		// Reloaded, the farm is no longer flagged compressed and its shed keeps its name.
		assertFalse(stored.isCompressed());
		assertEquals("Updates decompression shed", shed(stored).getName());
	}

	@Test
	void decompressionStoresASoleUncompressedFarmAsTheSystemFarm() {
		Farm<?> farm = farm("sole uncompressed", false, false);
		Farm<?> stored = runAsTheSoleFarm(UWE2024FarmDecompressionUpdate.class, farm);
		assertTrue(stored.isSystem());
	}

	@Test
	void theSystemFarmsShedGoesOfflineAndOnlyItsCurrentSessionStaysTheSystemSession() {
		Farm<?> farm = farm("offline", false, true);
		// A second session becomes the system session; the first, marked started, is the current one.
		PackingSession<?> second = planSession(farm, shed(farm), "Updates offline second session", null);
		ISessionMetaDataService metaData = IGuiceContext.get(ISessionMetaDataService.class);
		// Marks every entry without the system flag as started and stores the list, so the first
		// session is current while the second keeps the system flag.
		inTransaction((session, system, token) -> metaData.getPackingShedSessionMetaData(session, shed(farm))
				.invoke(list -> list.stream().filter(md -> !md.isSystem()).forEach(md -> md.setStatus(PackingSessionStatus.PackingSessionStarted.toString())))
				.chain(list -> metaData.updateSessionsMetaData(session, shed(farm), list)));
		run(UWE2024Update.class);
		PackingShed<?> shed = shed(reload(farm.getId()));
		assertEquals(ComPortStatus.Offline, shed.getServers().get(0).getConnection().getComPortStatus());
		assertEquals(GraderStatus.Offline, shed.getServers().get(0).getGraders().get(0).getStatus());
		assertEquals("Offline", shed.getScanners().iterator().next().getComPortStatus());
		// Cleared so the list below is read from storage, here by shed id.
		metaData.clearCache(shed.getId());
		List<PackingSessionMetaDataDTO> stored = inTransaction((session, system, token) -> metaData.getPackingShedSessionMetaData(session, shed.getId()));
		// Expects exactly one entry for the second session, and it no longer has the system flag.
		assertEquals(List.of(false), stored.stream().filter(md -> second.getId().equals(md.getPackingSessionId())).map(PackingSessionMetaDataDTO::isSystem).toList());
	}

	@Test
	void aSoleFarmBecomesTheSystemFarmWithItsSoleShedAndCurrentSessionAndTheShedGoesOffline() {
		Farm<?> farm = farm("sole", false, false);
		PackingShed<?> shed = shed(farm);
		// The shed's system flag is cleared, and a second grader is added online but never
		// enabled.
		shed.setSystem(false);
		Grader disabled = new Grader();
		disabled.setGraderNumber(2);
		disabled.setStatus(GraderStatus.Online);
		shed.getServers().get(0).addGrader(disabled, shed);
		inTransaction((session, system, token) -> farms().updateCache(session, farm.getId(), farm, system, token));
		// The session id is kept before all three system ids are cleared, so the update has to set
		// them again.
		UUID sessionId = getSystemPackingSessionId();
		setSystemFarmId(null);
		setSystemPackingShedId(null);
		setSystemPackingSessionId(null);
		Farm<?> stored = runAsTheSoleFarm(UWE2024Update.class, farm);
		assertEquals(farm.getId(), getSystemFarmId());
		assertEquals(farm.getPackingSheds().get(0).getId(), getSystemPackingShedId());
		assertEquals(sessionId, getSystemPackingSessionId());
		Server server = shed(stored).getServers().get(0);
		// Farm and shed become system, the server connection and enabled grader 1 go offline, the
		// never-enabled grader 2 stays Online, and the scanner goes Offline.
		assertEquals(List.of(true, true, ComPortStatus.Offline, GraderStatus.Offline, GraderStatus.Online, "Offline"),
		             Arrays.asList(stored.isSystem(), shed(stored).isSystem(), server.getConnection().getComPortStatus(), server.getGraders().get(0).getStatus(),
		                     server.getGraders().get(1).getStatus(), shed(stored).getScanners().iterator().next().getComPortStatus()));
	}

	/** Runs the update with the other tests' farms hidden, and reads the farm back; the work is rolled back after that. */
	private static Farm<?> runAsTheSoleFarm(Class<? extends ISystemUpdate> updateClass, Farm<?> farm) {
		ISystemUpdate update = IGuiceContext.get(updateClass);
		return inTransaction((session, system, token) -> {
			// Marked for rollback first, so the renaming and the update's writes are undone when
			// the transaction ends.
			session.currentTransaction().markForRollback();
			// Renames every Farm identification relation not starting from this farm's entity to
			// "HiddenFarm", so the update finds only this farm.
			return session.createNativeQuery("update activitymaster.relation set name = :hidden where rel = :rel and name = :name"
					                                 + " and from_row <> (select row_id from activitymaster.entity where kind = :kind and id = :farm)")
			              .setParameter("hidden", "HiddenFarm").setParameter("rel", "Identification").setParameter("name", "Farm")
			              .setParameter("kind", "InvolvedParty").setParameter("farm", farm.getId())
			              .executeUpdate()
			              .chain(() -> update.update(session, system.getEnterprise()))
			              .chain(() -> farms().removeCache(session, farm.getId(), system, token))
			              .chain(() -> farms().getFarm(session, farm.getId(), system, token));
		});
	}

	@Test
	void imageCompressionReencodesLargeImagesAndLeavesSmallOnesAlone() {
		byte[] small = png(20);
		// One image of about 270 kB and one of about 1.2 kB.
		Farm<?> farm = farm("images", false, false, png(300), small);
		List<Material<?>> made = farm.getMaterialCategories().get(0).getMaterials();
		// Checksums before the update, compared with the ones after it.
		Integer largeChecksum = made.get(0).getImages().getChecksum(), smallChecksum = made.get(1).getImages().getChecksum();
		run(UWE2024ImageSizeCompressionUpdate.class);
		List<Material<?>> materials = reload(farm.getId()).getMaterialCategories().get(0).getMaterials();
		byte[] jpeg = HexFormat.of().parseHex(imageData(materials.get(0)));
		// The large image must now fit UWEConstants.maxFileSize and start with FF D8, the JPEG
		// start marker, with a new checksum.
		assertTrue(jpeg.length <= UWEConstants.maxFileSize && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
		assertNotEquals(largeChecksum, materials.get(0).getImages().getChecksum());
		// The small image is unchanged byte for byte and keeps its checksum.
		assertArrayEquals(small, HexFormat.of().parseHex(imageData(materials.get(1))));
		assertEquals(smallChecksum, materials.get(1).getImages().getChecksum());
	}

	/** The hex text of the material's image, as stored under MaterialImageData. */
	private static String imageData(Material<?> material) {
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		// Finds the image's resource item and returns its MaterialImageData classification value.
		return inTransaction((session, system, token) -> items.findByUUID(session, material.getImages().getId())
		                                                     .chain(item -> item.findClassification(session, "MaterialImageData", system, token))
		                                                     .map(value -> value.getValue()));
	}

	@Test
	void cleanupEmptiesStaffMapsDropsDeletedInstructionsAndPrunesOldSummaries() {
		Farm<?> farm = farm("cleanup", false, false);
		PackingStaff staff = new PackingStaff();
		// The same staff member goes into all four maps, keyed by id, number, hex text and tag.
		farm.getStaffMap().put(UUID.randomUUID(), staff);
		farm.getStaffIDMap().put(1, staff);
		farm.getStaffHexMap().put("01", staff);
		farm.getStaffTagsMap().put("tag", staff);
		PackInstruction kept = new PackInstruction(), deleted = new PackInstruction();
		// One summary from a month ago and one from seven months ago; only the recent one must
		// survive.
		LocalDate recent = LocalDate.now().minusMonths(1);
		kept.getDailySummaries().put(recent, new BarcodeBatchSummary());
		kept.getDailySummaries().put(LocalDate.now().minusMonths(7), new BarcodeBatchSummary());
		// Only the deleted instruction should be dropped from the id map.
		deleted.setDeleted(true);
		for (PackInstruction instruction : List.of(kept, deleted)) {
			instruction.setId(UUID.randomUUID());
			farm.getPackInstructionIDMap().put(instruction.getId(), instruction);
		}
		// The changed farm is stored before the update runs, so the update sees the maps filled.
		inTransaction((session, system, token) -> farms().updateCache(session, farm.getId(), farm, system, token));
		run(FarmJSONCleanupUpdate.class);
		Farm<?> stored = reload(farm.getId());
		assertTrue(stored.getStaffMap().isEmpty() && stored.getStaffIDMap().isEmpty() && stored.getStaffHexMap().isEmpty() && stored.getStaffTagsMap().isEmpty());
		assertEquals(Set.of(kept.getId()), stored.getPackInstructionIDMap().keySet());
		assertEquals(Set.of(recent), stored.getPackInstruction(kept.getId()).getDailySummaries().keySet());
	}
}
