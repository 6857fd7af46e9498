/*
 * Checks that starting a packing session stores it started and writes staff timesheets for it. The
 * @BeforeAll setup creates seven staff parties whose classifications both tests rely on. start()
 * plans a session with stations 1 and 2 on one line and 253 and 254 on another, starts it with or
 * without importing staff starting stations, and returns the timesheets as sorted "staff@station"
 * strings.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;
import io.smallrye.mutiny.Multi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static za.co.pelbeto.server.dbfields.StaffClassifications.*;

class StartSessionTest extends WarehouseTest {
	/** Staff number, starting station, enabled: the system grader; stations 2 and 253 (in); 254 and 1 (out of 2..253); disabled; station 7 (not in the session). */
	@BeforeAll
	static void staff() {
		// Each int[] holds staff number, starting station and an enabled flag. Parties are created
		// one after another, and each gets StaffMemberEnabled as "true" or "false" (staff[2] == 1)
		// and its station as text.
		IInvolvedPartyService<?> parties = IGuiceContext.get(IInvolvedPartyService.class);
		inTransaction((s, sys, tok) -> Multi.createFrom().items(new int[]{-10111, 0, 1}, new int[]{9101, 2, 1}, new int[]{9102, 253, 1}, new int[]{9103, 254, 1},
						new int[]{9104, 1, 1}, new int[]{9105, 2, 0}, new int[]{9106, 7, 1})
				.onItem().transformToUniAndConcatenate(staff -> parties.create(s, sys, UUID.randomUUID(), Pair.of(StaffID.toString(), "" + staff[0]), false, tok)
						.call(party -> party.addOrUpdateClassification(s, StaffMemberEnabled, "" + (staff[2] == 1), sys, tok))
						.call(party -> party.addOrUpdateClassification(s, StaffMemberStartingStationNumber, "" + staff[1], sys, tok)))
				.collect().asList());
	}

	@Test
	void aStartedSessionIsStoredStartedWithTheSystemGraderOnEveryStation() throws Exception {
		// With import off, only the system grader -10111 gets a timesheet, one per station.
		assertEquals(List.of("-10111@1", "-10111@2", "-10111@253", "-10111@254"), start("StartPlain", false));
	}

	@Test
	void importedStaffStartAtTheirStationWhenItIsBetween2And253AndInTheSession() throws Exception {
		// With import on, 9101 at 2 and 9102 at 253 are added. 9103 at 254 and 9104 at 1 fall
		// outside 2..253, 9105 is disabled, and 9106's station 7 is not in the session. The
		// "-10111" entries sort first because '-' comes before digits.
		assertEquals(List.of("-10111@1", "-10111@2", "-10111@253", "-10111@254", "9101@2", "9102@253"), start("StartImport", true));
	}

	/** Plans a session with stations 1 and 2 on one line and 253 and 254 on another, starts it, and reads its timesheets back as staff@station, sorted. */
	private static List<String> start(String name, boolean importStaffStartingStations) throws ReflectiveOperationException {
		Planned p = plan(name, 1, 2, 253, 254);
		// Set before the start, whose stored result is checked through station 2's scale totals
		// below.
		p.session().getBonusStructure().setImportStaffStartingStations(importStaffStartingStations);
		// call keeps the line as the item, so both stations join the same line; chain then
		// switches to the second line.
		inTransaction((s, sys, tok) -> createLine(s, p, "S1", sys, tok).call(line -> createStation(s, p, line, 1, sys, tok)).call(line -> createStation(s, p, line, 2, sys, tok))
				.chain(() -> createLine(s, p, "S2", sys, tok)).call(line -> createStation(s, p, line, 253, sys, tok)).call(line -> createStation(s, p, line, 254, sys, tok)));
		// Gives station 2 one scale result, because the check below reads the first value and
		// would fail on an empty map.
		p.session().getStation(2).getScaleResults().put(UUID.randomUUID(), new ScaleTotalsType());
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
		inTransaction((s, sys, tok) -> sessions.startNewSession(s, p.farm().getName(), p.farm(), p.shed().getName(), p.session().getName(), p.session(), sys, tok));
		// Read back from storage, so the status and start date checked below are the persisted
		// ones.
		PackingSession<?> stored = reload(p.farm(), p.session());
		assertEquals(PackingSessionStatus.PackingSessionStarted, stored.getStatus());
		assertNotNull(stored.getStartDate());
		assertEquals(importStaffStartingStations, stored.getStation(2).getScaleResults().values().iterator().next().getBonusStructure().isImportStaffStartingStations());
		// Finds the session's arrangement and its timesheet children. For each timesheet it pivots
		// the secondary party's StaffID and current station classifications and joins the first
		// row's second and third columns with '@'. Sorting removes any dependence on the order the
		// children come back in.
		return inTransaction((s, sys, tok) -> arrangements.find(s, p.session().getId())
				.chain(session -> session.findChildren(s, StaffTimeSheetsClassifications.toString(), null, sys, tok))
				.chain(timesheets -> Multi.createFrom().iterable(timesheets).onItem().transformToUniAndConcatenate(timesheet -> timesheet.getSecondary().builder(s)
						.getClassificationsValuePivot(s, StaffID.toString(), timesheet.getSecondary().getId().toString(), sys, new UUID[]{tok}, StaffMemberCurrentStationNumber.toString())
						.map(rows -> rows.get(0)[1] + "@" + rows.get(0)[2])).collect().asList())
				.map(timesheets -> timesheets.stream().sorted().toList()));
	}
}
