/*
 * Checks the station service end to end: creating, updating and finding stations on several lines,
 * refusing station 0, answering a CreateStationEvent on the Vert.x event bus, and copying a
 * session's layout when a new session is planned from it. The last test covers the per-call buffer
 * of grader log in/out messages. stored() turns a station into a comparable snapshot, and
 * storedState() decodes a session from its state item. Fixtures come from plan, createLine and
 * createStation, and each step runs in its own transaction.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.guicedservlets.servlets.services.scopes.CallScoper;
import io.smallrye.mutiny.Multi;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.server.scoping.internal.StationLIOs;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStationService;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class StationServiceTest extends WarehouseTest {
	/**
	 * Looked up on each call rather than held in a field.
	 */
	static IStationService<?> stations() {
		return IGuiceContext.get(IStationService.class);
	}

	/** What the warehouse keeps of a station. */
	static List<Object> stored(Station<?> st) {
		// Arrays go through Arrays.toString and result maps through UWE serialization, so they
		// compare by content instead of identity. Arrays.asList is used because List.of would
		// throw on a null id or group id.
		return Arrays.asList(st.getId(), st.getStationNumber(), st.getGraderNumber(), st.getLineName(), Arrays.toString(st.getGraderIndexRunningTotals()),
				Arrays.toString(st.getGraderIndexRunningCounts()), st.isCleared(), st.getPackInstructionGroupID(),
				UWE.writeValueAsString(st.getScaleResults()), UWE.writeValueAsString(st.getBarcodeResults()), UWE.writeValueAsString(st.getWasteResults()));
	}

	/** The session as its state item holds it. */
	static PackingSession<?> storedState(PackingSession<?> session) {
		// Loads the resource item named by the session's state id and its raw bytes in one
		// transaction.
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		byte[] data = inTransaction((s, sys, tok) -> items.findByUUID(s, session.getStateId()).chain(item -> item.getData(s)));
		try {
			// Decodes with the default object mapper; an IOException is rethrown unchecked so
			// callers need no throws clause.
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, PackingSession.class);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void stationsOfTwoLinesAreUpdatedAndFoundAgain() {
		// Stations 1 and 2 go on line A and station 3 on line B.
		Planned p = plan("StationsFlow", 1, 2, 3);
		inTransaction((s, sys, tok) -> createLine(s, p, "A", sys, tok)
				.call(a -> createStation(s, p, a, 1, sys, tok)).call(a -> createStation(s, p, a, 2, sys, tok))
				.chain(() -> createLine(s, p, "B", sys, tok)).call(b -> createStation(s, p, b, 3, sys, tok)));
		for (Station<?> st : p.session().getStations()) {
			// Values are derived from the station number, for example station 2 gets totals {3.0,
			// 0, 2, 0, 0} and counts {2, 0, 1, 0, 0}, so a mix-up between stations shows up in the
			// comparison.
			st.setGraderIndexRunningTotals(new Double[]{st.getStationNumber() * 1.5, 0d, 2d, 0d, 0d});
			st.setGraderIndexRunningCounts(new Integer[]{st.getStationNumber(), 0, 1, 0, 0});
			st.setCleared(true);
			st.setPackInstructionGroupID(UUID.randomUUID());
			ScaleTotalsType scale = new ScaleTotalsType();
			scale.setUnitCount(st.getStationNumber());
			// One scale result under a random key, with the station number as its unit count.
			st.getScaleResults().put(UUID.randomUUID(), scale);
		}
		// Updates are concatenated, so the stations are written one after another in a single
		// transaction.
		inTransaction((s, sys, tok) -> Multi.createFrom().iterable(p.session().getStations())
				.onItem().transformToUniAndConcatenate(st -> stations().updateStation(s, p.farm().getName(), p.farm(), p.shed().getName(), null, st.getStationNumber(), p.session(), null, st, sys, tok))
				.collect().asList());
		// Looks stations up line by line, giving A1, A2, B3, the same order as getStations, as the
		// line-name check confirms.
		List<Station<?>> found = inTransaction((s, sys, tok) -> Multi.createFrom().iterable(p.session().getLines())
				.onItem().transformToMultiAndConcatenate(line -> Multi.createFrom().iterable(line.getStations())
						.onItem().transformToUniAndConcatenate(st -> stations().findStation(s, p.farm().getName(), p.farm(), p.shed().getName(), line, st.getStationNumber(), null, sys, tok)))
				.collect().asList());
		// This lookup gets only the session id and station number, not the line.
		List<Station<?>> byGrader = inTransaction((s, sys, tok) -> Multi.createFrom().iterable(p.session().getStations())
				.onItem().transformToUniAndConcatenate(st -> stations().findGraderSessionWithOnlyGraderNumber(s, p.farm().getName(), p.farm(), p.shed().getName(), p.session().getId(), st.getStationNumber(), sys, tok))
				.collect().asList());
		List<List<Object>> expected = p.session().getStations().stream().map(StationServiceTest::stored).toList();
		assertEquals(List.of("A", "A", "B"), expected.stream().map(row -> row.get(3)).toList());
		assertEquals(expected, found.stream().map(StationServiceTest::stored).toList());
		assertEquals(expected, byGrader.stream().map(StationServiceTest::stored).toList());
		// The created date is filled in on the stored station.
		assertNotNull(found.get(0).getCreatedDate());
	}

	@Test
	void stationZeroIsRefusedAndATakenIdIsReplaced() {
		Planned p = plan("StationsBranches", 7);
		// A second object for station 7, later given the first one's id.
		Station<?> again = station(7);
		Station<?> first = inTransaction((s, sys, tok) -> createLine(s, p, "Z", sys, tok).chain(line -> {
			// createStation is expected to throw for station 0 as it is called, not through a
			// failed Uni.
			assertThrows(UnsupportedOperationException.class,
					() -> stations().createStation(s, p.farm().getName(), p.farm(), p.shed().getName(), line, 0, station(0), p.session(), null, sys, tok));
			return createStation(s, p, line, 7, sys, tok).call(created -> {
				// Reusing the created station's id makes the service issue a new id, as asserted
				// below.
				again.setId(created.getId());
				return stations().createStation(s, p.farm().getName(), p.farm(), p.shed().getName(), line, 7, again, p.session(), null, sys, tok);
			});
		}));
		assertNotEquals(first.getId(), again.getId());
		// Reads station 7 back through toStation; the result carries the new id, number 7 and line
		// Z.
		Station<?> stored = inTransaction((s, sys, tok) -> stations().toStation(s, p.farm().getName(), p.farm(), p.shed().getName(), p.session(), null, 7, again, sys, tok));
		assertEquals(List.of(again.getId(), 7, "Z"), List.of(stored.getId(), stored.getStationNumber(), stored.getLineName()));
	}

	@Test
	void createStationEventRepliesWithTheStoredStation() throws Exception {
		Planned p = plan("StationsEvent", 4);
		StationService.StationCreatePayload payload = new StationService.StationCreatePayload();
		// The line is made inside a transaction, which also supplies the system and identity token
		// for the payload.
		payload.line = inTransaction((s, sys, tok) -> {
			payload.system = sys;
			payload.identityToken = new UUID[]{tok};
			return createLine(s, p, "E", sys, tok);
		});
		payload.farmName = p.farm().getName();
		payload.farm = p.farm();
		payload.packshedName = p.shed().getName();
		payload.stationNumber = 4;
		payload.station = station(4);
		payload.packingSession = p.session();
		payload.stationId = UUID.randomUUID();
		// The payload's station gets stationId so the stored id can be checked against it.
		payload.station.setId(payload.stationId);
		// Sends the payload to the CreateStationEvent address and waits up to one minute for the
		// reply, whose body is the created station.
		Station<?> replied = (Station<?>) IGuiceContext.get(Vertx.class).eventBus().request("CreateStationEvent", payload)
		                                              .toCompletionStage().toCompletableFuture().get(1, TimeUnit.MINUTES).body();
		// The replied station is attached to the local line and session before findStation is
		// given that line.
		payload.line.addStation(replied, p.session());
		Station<?> stored = inTransaction((s, sys, tok) -> stations().findStation(s, p.farm().getName(), p.farm(), p.shed().getName(), payload.line, 4, null, sys, tok));
		assertEquals(payload.stationId, stored.getId());
		assertEquals(stored(replied), stored(stored));
	}

	@Test
	void aSessionPlannedFromThisOneCopiesItsLinesStationsGroupsAndBonus() throws InterruptedException {
		Planned p = plan("StationsCopy", 5, 6);
		PackInstruction instruction = new PackInstruction();
		instruction.setId(UUID.randomUUID());
		// A distinct bonus target, checked on the copy.
		p.session().getBonusStructure().setTargetReachEKW(12.5);
		// Instruction 1 is set on the line's group and instruction 2 only on station 6's group, so
		// the copy must keep both levels apart.
		inTransaction((s, sys, tok) -> createLine(s, p, "C", sys, tok)
				.invoke(line -> line.getPackInstructionGroup().setInstruction1(instruction))
				.call(line -> createStation(s, p, line, 5, sys, tok)).call(line -> createStation(s, p, line, 6, sys, tok)));
		p.session().getStation(6).getPackInstructionGroup().setInstruction2(instruction);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		// A copy-on-write list, because the event bus handler adds to it while the test thread
		// reads it.
		List<JsonObject> farmUpdates = new CopyOnWriteArrayList<>();
		MessageConsumer<String> consumer = IGuiceContext.get(Vertx.class).eventBus().consumer("FarmUpdate", message -> farmUpdates.add(new JsonObject(message.body())));
		PackingSession<?> copy = inTransaction((s, sys, tok) -> sessions.planNewSession(s, p.farm().getName(), p.farm(), p.shed().getName(), p.shed(), "StationsCopy next", p.session().getId(), sys, tok));
		List<List<Object>> done = List.of();
		// Polls every 100 ms, up to 50 times (about five seconds), until two SessionMetaData
		// updates have arrived.
		for (int wait = 0; wait < 50 && done.size() < 2; wait++) {
			Thread.sleep(100);
			done = farmUpdates.stream().filter(update -> update.getString("farmAction").startsWith("SessionMetaData"))
			                  .map(update -> List.<Object>of(update.getString("farmAction"), update.getJsonObject("message").getJsonObject("data").getMap())).toList();
		}
		// Unregistered so later tests don't feed this list.
		consumer.unregister();
		// Lines are reported done first; the groups message then carries both flags.
		assertEquals(List.of(List.of("SessionMetaDataDoneLines", Map.of("doneLines", "true")),
		                     List.of("SessionMetaDataDoneGroups", Map.of("doneLines", "true", "doneGroups", "true"))), done);
		PackingSession<?> stored = storedState(copy);
		assertNotEquals(p.session().getId(), stored.getId());
		SessionLine line = stored.getLines().get(0);
		assertEquals(List.of("C"), stored.getLines().stream().map(SessionLine::getName).toList());
		assertEquals(List.of(5, 6), line.getStations().stream().map(Station::getStationNumber).toList());
		assertEquals(instruction.getId(), line.getPackInstructionGroup().getInstructionId(0));
		// Station 5's second slot stays null while station 6's holds the instruction, so station
		// groups are copied per station.
		assertEquals(Arrays.asList(null, instruction.getId()), Arrays.asList(stored.getStation(5).getPackInstructionGroup().getInstructionId(1), stored.getStation(6).getPackInstructionGroup().getInstructionId(1)));
		assertEquals(12.5, stored.getBonusStructure().getTargetReachEKW());
		// Station 6 of the copy has the copy's own station id, not the original session's.
		Station<?> station6 = inTransaction((s, sys, tok) -> stations().findGraderSessionWithOnlyGraderNumber(s, p.farm().getName(), p.farm(), p.shed().getName(), copy.getId(), 6, sys, tok));
		assertEquals(List.of(copy.getStation(6).getId(), 6, "C"), List.of(station6.getId(), station6.getStationNumber(), station6.getLineName()));
		assertNotEquals(p.session().getStation(6).getId(), station6.getId());
	}

	@Test
	void stationLogInOutsAreBufferedForOneCall() {
		LogInOutGraderMessage message = new LogInOutGraderMessage();
		// Messages are buffered per station only inside an entered call scope; exit runs in
		// finally so a failed assertion still leaves the scope.
		CallScoper.enter();
		try {
			IGuiceContext.get(StationLIOs.class).addMessage(3, message);
			assertEquals(List.of(message), IGuiceContext.get(StationLIOs.class).getMessages(3));
			assertEquals(List.of(3), IGuiceContext.get(StationLIOs.class).getAffectedStations());
		} finally {
			CallScoper.exit();
		}
		// ten is ten o'clock plus 0.9 s. Minus 0.7 s gives 10:00:00.2, in the same second, and is
		// accepted; minus 1 s gives 09:59:59.9 and is rejected.
		LocalDateTime ten = LocalDateTime.of(2025, 1, 1, 10, 0, 0, 900_000_000);
		assertTrue(IGuiceContext.get(StationLIOs.class).isDateBetween(ten, ten.plusMinutes(1), ten.minusNanos(700_000_000)));
		assertFalse(IGuiceContext.get(StationLIOs.class).isDateBetween(ten, ten.plusMinutes(1), ten.minusSeconds(1)));
	}
}
