package za.co.pelbeto.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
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

class PackingSessionServiceTest extends WarehouseTest {
	private static final List<String> EVENTS = List.of("SetSystemPackingSession", "FarmUpdate", "SessionsListToWebListener", "SelectPackingSession",
			"PackingSessionDataFetch");

	@Test
	void sessionsPlannedAndEndedComeBackEqualAfterAReloadAndAreAnnounced() throws Exception {
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		Map<UUID, Set<String>> announced = new ConcurrentHashMap<>();
		List<MessageConsumer<Object>> consumers = new ArrayList<>();
		for (String address : EVENTS)
			consumers.add(IGuiceContext.get(Vertx.class).eventBus().consumer(address, message -> {
				UWEServerMessage body = message.body() instanceof FarmIdentifiableAction<?> action ? (UWEServerMessage) action.getMessage()
						: (UWEServerMessage) message.body();
				announced.computeIfAbsent(body.getPackingSessionId(), id -> ConcurrentHashMap.newKeySet())
				         .add(address + " " + body.getFarmId() + " " + body.getPackshedId());
			}));
		Object[] farmAndShed = farmAndShed("sessions-reload");
		Farm<?> farm = (Farm<?>) farmAndShed[0];
		PackingShed<?> shed = (PackingShed<?>) farmAndShed[1];
		PackingSession<?> first = plan(farm, shed, "first", null);
		PackingSession<?> second = plan(farm, shed, "second", first.getId());
		assertEquals(state(first), state(reload(farm, first)));
		boolean started = inTransaction((session, system, token) -> sessions.isSessionStarted(session, first.getId()));
		assertFalse(started);

		ScaleTotalsType totals = new ScaleTotalsType();
		totals.setUnitCount(12);
		totals.getPerHourTotals().put(OffsetDateTime.parse("2024-03-01T08:00Z"), new ScaleTotalsType());
		first.getScaleResults().put(UUID.randomUUID(), totals);
		SessionLine line = new SessionLine();
		line.setId(UUID.randomUUID());
		line.setName("line");
		Station<?> station = new Station<>();
		station.setStationNumber(7);
		station.getScaleResults().put(UUID.randomUUID(), totals);
		line.addStation(station, first);
		first.addLine(line);
		PackingSession<?> ended = inTransaction((session, system, token) -> sessions.endSession(session, farm.getName(), farm, shed.getName(), "first",
				first.getId(), first, null, system, token));
		assertEquals(PackingSessionStatus.PackingSessionFinalized, ended.getStatus());
		PackingSession<?> reloaded = reload(farm, ended);
		assertEquals(state(ended), state(reloaded));
		PackingSessionDTO dto = TypeMappings.INSTANCE.toPackingSessionDTO(reloaded);
		PackingSessionStationDTO mappedStation = dto.getLines().getFirst().getStations().getFirst();
		assertEquals(List.of(12, 1, 7, 12), List.of(dto.getResults().getWeighedUnits(), dto.getResults().getPerHourWeighedTotals().size(),
				mappedStation.getStationNumber(), mappedStation.getResults().getWeighedUnits()));
		evict(farm, second);
		IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		PackingSession<?> refreshed = inTransaction((session, system, token) -> arrangements.find(session, second.getId())
				.chain(arrangement -> sessions.toPackingSessionRefresh(session, farm.getName(), farm, shed.getName(), arrangement, system, token)));
		assertEquals(state(second), state(refreshed));

		inTransaction((session, system, token) -> sessions.createNewSessionAssignedTimesheets(session, second, system, token).replaceWith(true));
		byte[] timesheets = inTransaction((session, system, token) -> items.findByUUID(session, second.getTimeSheetsResourceId()).chain(item -> item.getData(session)));
		assertEquals("[]", new String(timesheets));

		String ids = " " + farm.getId() + " " + shed.getId();
		Set<String> expected = EVENTS.stream().map(address -> address + ids).collect(Collectors.toSet());
		for (int wait = 0; wait < 50 && !expected.equals(announced.get(second.getId())); wait++)
			Thread.sleep(100);
		consumers.forEach(MessageConsumer::unregister);
		assertEquals(expected, announced.get(second.getId()));
	}

	@Test
	void stateFlaggedCompressedLoadsGzippedOrPlain() throws Exception {
		Object[] farmAndShed = farmAndShed("sessions-compressed");
		Farm<?> farm = (Farm<?>) farmAndShed[0];
		IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
		IResourceItemService<?> items = IGuiceContext.get(IResourceItemService.class);
		PackingSession<?> planned = plan(farm, (PackingShed<?>) farmAndShed[1], "compressed", null);
		// A missing or empty PackingSessionCompressed value counts as compressed.
		for (String flag : List.of("true", "")) {
			planned.setName("stored with flag '" + flag + "'");
			byte[] json = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsBytes(planned);
			ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
				out.write(json);
			}
			byte[] stored = flag.isEmpty() ? json : gzipped.toByteArray();
			inTransaction((session, system, token) -> items.updateResourceData(session, stored, planned.getStateId())
					.chain(() -> arrangements.find(session, planned.getId()))
					.chain(arrangement -> arrangement.addOrUpdateClassification(session, "PackingSessionCompressed", flag, system, token))
					.replaceWith(true));
			assertEquals(planned.getName(), reload(farm, planned).getName());
		}
	}

	/** A new farm with a new packing shed, named after the test: {farm, shed}. */
	static Object[] farmAndShed(String name) {
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		Farm<?> farm = inTransaction((session, system, token) -> farms.createFarm(session, name + "-farm", system, token));
		PackingShed<?> shed = inTransaction((session, system, token) -> sheds.createPackshed(session, farm.getId(), name + "-shed", new PackingShed<>(), system, token));
		return new Object[]{farm, shed};
	}

	static PackingSession<?> plan(Farm<?> farm, PackingShed<?> shed, String name, UUID copied) {
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		return inTransaction((session, system, token) -> sessions.planNewSession(session, farm.getName(), farm, shed.getName(), shed, name, copied, system, token));
	}

	/** Drops the sessions and the farm from the services' caches, as a restart does. */
	static void evict(Farm<?> farm, PackingSession<?>... evicted) throws ReflectiveOperationException {
		Field cache = PackingSessionService.class.getDeclaredField("sessions");
		cache.setAccessible(true);
		for (PackingSession<?> evict : evicted)
			((Map<?, ?>) cache.get(null)).remove(evict.getId());
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		inTransaction((session, system, token) -> farms.removeCache(session, farm.getId(), system, token).replaceWith(true));
	}

	/** The session loaded again after a restart. */
	static PackingSession<?> reload(Farm<?> farm, PackingSession<?> packingSession) throws ReflectiveOperationException {
		evict(farm, packingSession);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		return inTransaction((session, system, token) -> sessions.getSession(session, packingSession.getId()));
	}

	/** What is stored of a session: its JSON state and its three result maps. */
	private static String state(PackingSession<?> session) throws Exception {
		ObjectMapper json = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
		return json.writeValueAsString(List.of(session, session.getScaleResults(), session.getBarcodeResults(), session.getWasteResults()));
	}
}
