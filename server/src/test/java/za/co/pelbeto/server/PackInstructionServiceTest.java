/*
 * Tests the pack instruction service against the database, using helpers inherited from
 * WarehouseTest to build farms, instructions, sessions and lines and to run each step in its own
 * transaction. Each test makes a farm with its own name and creates instructions through the
 * service. It then reads them back by id alone and compares the flat field lists that values
 * builds. The tests cover create and update round trips and the defaults used for empty or invalid
 * values. They also cover barcode numbers counted per day that carry on after a farm reload, and
 * instruction groups on a session line restored from storage.
 */
package za.co.pelbeto.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.server.services.IPackInstructionService;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PackInstructionServiceTest extends WarehouseTest {
	/**
	 * Resolved from the Guice context on every call, so the static helpers can use it without a
	 * test instance.
	 */
	static IPackInstructionService<?> instructions() {
		return IGuiceContext.get(IPackInstructionService.class);
	}

	/** The instruction read back from the database by its id alone. */
	static PackInstruction reload(Farm<?> farm, UUID id) {
		// Only the id is set, so any other field in the result must have come from storage and not
		// from this probe object.
		PackInstruction byId = new PackInstruction();
		byId.setId(id);
		// Runs in its own transaction. The defaults test expects null here once a stored value can
		// no longer be read.
		return inTransaction((session, system, token) -> instructions().toPackInstruction(session, farm.getName(), farm, null, byId, system, token));
	}

	/**
	 * Gives every field that values compares, except the id, a value other than its default, so a
	 * round trip that drops or defaults any one of them changes the list.
	 */
	static PackInstruction explicit(String name) {
		PackInstruction instruction = new PackInstruction();
		instruction.setName(name);
		instruction.setDescription(name + " punnets");
		instruction.setBerryWeight(2.5);
		instruction.setLowLimit(0.5);
		instruction.setHighLimit(0.6);
		instruction.setTareLowLimit(0.01);
		instruction.setTareHighLimit(0.02);
		instruction.setLockoutLowLimit(0.45);
		instruction.setLockoutDelay(3);
		instruction.setUnitWeight(0.55);
		instruction.setBerrySizeLow(12);
		instruction.setBerrySizeHigh(18);
		instruction.setUnitsPerPallet(240);
		instruction.setUnitsPerBox(12);
		instruction.setCentsBonusPerStaffMember(1.5);
		instruction.setChecksum(4711);
		instruction.setFileNumber(3);
		return instruction;
	}

	/**
	 * List equality is positional, so a mismatch points to the field at that index. List.of
	 * rejects null elements, so every getter must return a value.
	 */
	static List<Object> values(PackInstruction pi) {
		return List.of(pi.getId(), pi.getName(), pi.getDescription(), pi.getBerryWeight(), pi.getLowLimit(), pi.getHighLimit(), pi.getTareLowLimit(),
		               pi.getTareHighLimit(), pi.getLockoutLowLimit(), pi.getLockoutDelay(), pi.getUnitWeight(), pi.getBerrySizeLow(), pi.getBerrySizeHigh(),
		               pi.getUnitsPerPallet(), pi.getUnitsPerBox(), pi.getCentsBonusPerStaffMember(), pi.getChecksum(), pi.getFileNumber());
	}

	@Test
	void createReloadUpdateReload() {
		Farm<?> farm = farm("PackInstructionServiceTest reload");
		// Two instructions on one farm, so the final check can show that updating one leaves the
		// other as it was.
		PackInstruction first = instruction(farm, "Blue 125g", explicit("Blue 125g"));
		PackInstruction second = instruction(farm, "Blue 500g", explicit("Blue 500g"));
		assertEquals(values(first), values(reload(farm, first.getId())));

		// Edits a double, the lockout delay, a count and the checksum. The update is keyed by the
		// current name, and the reload must match this edited in-memory copy.
		first.setHighLimit(0.65);
		first.setLockoutDelay(5);
		first.setUnitsPerBox(10);
		first.setChecksum(815);
		inTransaction((session, system, token) -> instructions().updatePackInstruction(session, farm.getName(), farm, first.getName(), first, system, token));
		assertEquals(values(first), values(reload(farm, first.getId())));
		assertEquals(values(second), values(reload(farm, second.getId())));
	}

	@Test
	void emptyZeroOrNegativeValuesTakeDefaultsAndAnUnparsableValueReadsAsNone() {
		Farm<?> farm = farm("PackInstructionServiceTest defaults");
		PackInstruction empty = new PackInstruction();
		// A negative low limit and a tare low limit above the tare high limit are the invalid
		// inputs. Every other field stays as a new PackInstruction leaves it.
		empty.setLowLimit(-1);
		empty.setTareLowLimit(0.2);
		empty.setTareHighLimit(0.1);
		PackInstruction created = instruction(farm, "Loose", empty);
		PackInstruction reloaded = reload(farm, created.getId());
		// Expected after reload: name and description both become "Loose" and the negative low
		// limit becomes 0.0. Unit weight and high limit become 1.0, and the tare pair 0.2 and 0.1
		// reads as 0.2 and 0.2. Units per box and per pallet become 1, and checksum and file
		// number read 0.
		assertEquals(List.of("Loose", "Loose", 0.0, 1.0, 1.0, 0.2, 0.2, 1, 1, 0, 0),
		             List.of(reloaded.getName(), reloaded.getDescription(), reloaded.getLowLimit(), reloaded.getUnitWeight(), reloaded.getHighLimit(),
		                     reloaded.getTareLowLimit(), reloaded.getTareHighLimit(), reloaded.getUnitsPerBox(), reloaded.getUnitsPerPallet(),
		                     reloaded.getChecksum(), reloaded.getFileNumber()));

		// Storing a null checksum leaves a value that cannot be read back, so the reload by id
		// yields null instead of throwing.
		created.setChecksum(null);
		inTransaction((session, system, token) -> instructions().updatePackInstruction(session, farm.getName(), farm, "Loose", created, system, token));
		assertNull(reload(farm, created.getId()));
	}

	@Test
	void barcodeNumbersCountUpPerDayAndGoOnAfterTheFarmIsReloaded() {
		Farm<?> farm = farm("PackInstructionServiceTest barcodes");
		PackInstruction instruction = instruction(farm, "Barcoded", explicit("Barcoded"));
		// A summary that already holds barcodes is filed under yesterday's date. Numbering today
		// still starts at 1, so only today's summary is counted.
		BarcodeBatchSummary yesterday = new BarcodeBatchSummary();
		yesterday.addBarcodesForGrader(0, 5);
		instruction.getDailySummaries().put(LocalDate.now().minusDays(1), yesterday);
		// Each call runs in a separate transaction and returns 1, 2, 3 in turn. The in-memory
		// instruction then reports 3 printed, so the service updates the object it is given.
		for (int expected = 1; expected <= 3; expected++)
			assertEquals(expected, next(farm, instruction));
		assertEquals(3, instruction.getTotalPrinted());

		// Saves the farm and fetches a fresh copy by id. The next number from that copy is 4, so
		// today's count is stored with the farm.
		inTransaction((session, system, token) -> farms().updateFarm(session, farm.getId(), farm, system, token));
		Farm<?> reloaded = reload(farm.getId());
		assertEquals(4, next(reloaded, reloaded.getPackInstruction(instruction.getId())));
	}

	@Test
	void theFarmHoldsItsInstructionsAndASessionLoadsThemBackIntoALinesGroup() throws Exception {
		Planned p = plan("PackInstructionServiceTest session");
		PackInstruction large = instruction(p.farm(), "Figs 4kg", new PackInstruction()), small = instruction(p.farm(), "Figs 250g", new PackInstruction());
		// Creating an instruction registers it on the farm object, and lookup by id returns
		// instructions equal to the created ones.
		assertEquals(List.of(large, small), Arrays.asList(p.farm().getPackInstruction(large.getId()), p.farm().getPackInstruction(small.getId())));
		SessionLine line = inTransaction((s, sys, tok) -> createLine(s, p, "Fig line", sys, tok));
		// The chained setters fill group slots 1 and 2 on the line object before anything is
		// saved.
		line.getPackInstructionGroup().setInstruction1(large).setInstruction2(small);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		// The session cache is updated first and the farm second, in one transaction. The reload
		// below reads the group back from what these two calls stored.
		inTransaction((s, sys, tok) -> sessions.updateCache(s, p.session().getId(), p.session(), sys, tok)
		                                       .chain(() -> farms().updateFarm(s, p.farm().getId(), p.farm(), sys, tok)));
		// getInstructionId is zero-based: index 0 holds instruction1 and index 1 holds
		// instruction2. The restored instructions keep their names.
		PackInstructionGroup group = reload(p.farm(), p.session()).getLines().get(0).getPackInstructionGroup();
		assertEquals(List.of(large.getId(), small.getId(), "Figs 4kg", "Figs 250g"),
		             List.of(group.getInstructionId(0), group.getInstructionId(1), group.getInstruction1().getName(), group.getInstruction2().getName()));
	}

	/**
	 * Takes one barcode number per call, each in its own transaction, using the farm's name and
	 * the given instruction.
	 */
	static int next(Farm<?> farm, PackInstruction instruction) {
		return inTransaction((session, system, token) -> instructions().nextBarcodeNumberForToday(session, farm.getName(), farm, instruction, system, token));
	}
}
