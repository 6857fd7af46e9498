/*
 * Tests the packing session service. It plans and reloads sessions, ends them, and announces them
 * on the Vert.x event bus. It also reads stored state whether it is gzipped, plain or unreadable.
 * Sessions are compared through state, which serialises the session and its result maps with the
 * default ObjectMapper, so any field lost in storage shows up as a string difference. The
 * arrangement and resource item services are called directly to inspect or overwrite what the
 * session service stored.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;

import java.io.ByteArrayOutputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PackingSessionServiceTest extends WarehouseTest {
	/**
	 * Resolved once per test instance. Arrangements and items reach the raw stored records behind
	 * a session.
	 */
	private final IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
	private final IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
	private final IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);

	@Test
	void sessionsPlannedAndEndedComeBackEqualAfterAReload() throws Exception {
		Farm<?> farm = farmWithSheds("sessions-reload", "sessions-reload shed");
		PackingShed<?> shed = shed(farm);
		PackingSession<?> planned = planSession(farm, shed, "planned", null);
		// A freshly planned session reloads with identical state, and isSessionStarted reports
		// false for it.
		assertEquals(state(planned), state(reload(farm, planned)));
		boolean started = inTransaction((session, system, token) -> sessions.isSessionStarted(session, planned.getId()));
		assertFalse(started);
		// After evict, toPackingSessionRefresh rebuilds the session from the arrangement found by
		// its id, and the rebuilt copy must equal the planned one.
		evict(farm, planned);
		PackingSession<?> refreshed = inTransaction((session, system, token) -> arrangements.find(session, planned.getId())
				.chain(arrangement -> sessions.toPackingSessionRefresh(session, farm.getName(), farm, shed.getName(), arrangement, system, token)));
		assertEquals(state(planned), state(refreshed));
		// Creating the assigned timesheets for a new session stores an empty JSON array under the
		// session's timesheets resource id.
		inTransaction((session, system, token) -> sessions.createNewSessionAssignedTimesheets(session, planned, system, token).replaceWith(true));
		byte[] timesheets = inTransaction((session, system, token) -> items.findByUUID(session, planned.getTimeSheetsResourceId()).chain(item -> item.getData(session)));
		assertEquals("[]", new String(timesheets));

		// One totals object, holding 12 units and one per-hour entry, goes into both the session's
		// scale results and station 7's. The DTO checks below trace these same numbers.
		ScaleTotalsType totals = new ScaleTotalsType();
		totals.setUnitCount(12);
		totals.getPerHourTotals().put(OffsetDateTime.parse("2024-03-01T08:00Z"), new ScaleTotalsType());
		planned.getScaleResults().put(UUID.randomUUID(), totals);
		SessionLine line = new SessionLine();
		line.setId(UUID.randomUUID());
		line.setName("line");
		Station<?> station = new Station<>();
		station.setStationNumber(7);
		station.getScaleResults().put(UUID.randomUUID(), totals);
		// The station joins the line with the session passed in, and the line then joins the
		// session, before endSession stores them.
		line.addStation(station, planned);
		planned.addLine(line);
		// endSession is called with the session name "planned" and its id. It returns a finalized
		// session whose reload matches it, lines and results included.
		PackingSession<?> ended = inTransaction((session, system, token) -> sessions.endSession(session, farm.getName(), farm, shed.getName(), "planned",
				planned.getId(), planned, null, system, token));
		assertEquals(PackingSessionStatus.PackingSessionFinalized, ended.getStatus());
		PackingSession<?> reloaded = reload(farm, ended);
		assertEquals(state(ended), state(reloaded));
		// Mapped from the reloaded session: the session shows 12 weighed units and one per-hour
		// total. The first line's first station is number 7 and shows 12 weighed units of its own.
		PackingSessionDTO dto = TypeMappings.INSTANCE.toPackingSessionDTO(reloaded);
		PackingSessionStationDTO mappedStation = dto.getLines().getFirst().getStations().getFirst();
		assertEquals(List.of(12, 1, 7, 12), List.of(dto.getResults().getWeighedUnits(), dto.getResults().getPerHourWeighedTotals().size(),
				mappedStation.getStationNumber(), mappedStation.getResults().getWeighedUnits()));
	}

	@Test
	void aPlannedSessionIsAnnouncedWithItsFarmAndShed() throws Exception {
		List<String> events = List.of("SetSystemPackingSession", "FarmUpdate", "SessionsListToWebListener", "SelectPackingSession", "PackingSessionDataFetch");
		Map<String, Set<String>> announced = new ConcurrentHashMap<>();
		List<MessageConsumer<String>> consumers = new ArrayList<>();
		for (String address : events)
			consumers.add(IGuiceContext.get(Vertx.class).eventBus().consumer(address, message -> {
				JsonObject json = new JsonObject(message.body());
				JsonObject body = json.containsKey("farmAction") ? json.getJsonObject("message") : json;
				// Keyed by session id, so events for other sessions on the same addresses land
				// under other keys. The concurrent set suits a handler running on bus threads.
				announced.computeIfAbsent(body.getString("packingSessionId"), id -> ConcurrentHashMap.newKeySet())
				         .add(address + " " + body.getString("farmId") + " " + body.getString("packshedId"));
			}));
		Farm<?> farm = farmWithSheds("sessions-events", "sessions-events shed");
		PackingSession<?> planned = planSession(farm, shed(farm), "announced", null);
		Set<String> expected = events.stream().map(address -> address + " " + farm.getId() + " " + shed(farm).getId()).collect(Collectors.toSet());
		// Polls up to 50 times, 100 ms apart, which is about 5 seconds. It stops early once all
		// five expected entries have arrived.
		for (int wait = 0; wait < 50 && !expected.equals(announced.get(planned.getId().toString())); wait++)
			Thread.sleep(100);
		// Unregistered before asserting, so a failing assertion does not leave handlers attached
		// to the shared event bus.
		consumers.forEach(MessageConsumer::unregister);
		assertEquals(expected, announced.get(planned.getId().toString()));
	}

	@Test
	void stateFlaggedCompressedLoadsGzippedOrPlain() throws Exception {
		Farm<?> farm = farmWithSheds("sessions-compressed", "sessions-compressed shed");
		PackingSession<?> planned = planSession(farm, shed(farm), "compressed", null);
		// A missing or empty PackingSessionCompressed value counts as compressed.
		for (String flag : List.of("true", "")) {
			// A new name on each pass lets the reload prove that it read the state just written.
			planned.setName("stored with flag '" + flag + "'");
			byte[] json = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsBytes(planned);
			ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
				out.write(json);
			}
			// The "true" flag stores gzipped bytes and the empty flag stores plain JSON, so the
			// loader must accept both.
			byte[] stored = flag.isEmpty() ? json : gzipped.toByteArray();
			// Overwrites the stored state bytes, then sets the flag on the session's arrangement,
			// in one transaction before reloading.
			inTransaction((session, system, token) -> items.updateResourceData(session, stored, planned.getStateId())
					.chain(() -> arrangements.find(session, planned.getId()))
					.chain(arrangement -> arrangement.addOrUpdateClassification(session, "PackingSessionCompressed", flag, system, token))
					.replaceWith(true));
			assertEquals(planned.getName(), reload(farm, planned).getName());
		}
	}

	@Test
	void anUnreadableStateFailsOnlyThatLoad() throws Exception {
		Farm<?> farm = farmWithSheds("sessions-unreadable", "sessions-unreadable shed");
		PackingSession<?> planned = planSession(farm, shed(farm), "unreadable", null);
		// Replaces the stored state with bytes that are not JSON, so the following reload must
		// throw.
		inTransaction((session, system, token) -> items.updateResourceData(session, "not json".getBytes(), planned.getStateId()).replaceWith(true));
		assertThrows(Exception.class, () -> reload(farm, planned));
	}

	/** What is stored of a session: its JSON state and its three result maps. */
	private static String state(PackingSession<?> session) throws Exception {
		// Uses the mapper bound under DefaultObjectMapper, the same one the compressed test uses
		// to write state.
		ObjectMapper json = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
		return json.writeValueAsString(List.of(session, session.getScaleResults(), session.getBarcodeResults(), session.getWasteResults()));
	}
}
