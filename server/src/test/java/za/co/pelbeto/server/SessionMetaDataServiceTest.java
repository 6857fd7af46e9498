/*
 * Checks the session metadata service: how a shed's sessions are listed with their statuses, which
 * one counts as current, and how single entries are stored. Each test makes its sessions either
 * through the packing session service or as bare DTOs, then reads metadata back in separate
 * transactions opened by inTransaction. clearCache is called on the shed id between steps so that
 * each later read behaves as after a restart, as the test names put it.
 */
package za.co.pelbeto.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SessionMetaDataServiceTest extends WarehouseTest {
	/**
	 * Fetched from the Guice context when the test instance is built, and used by every test in
	 * it.
	 */
	private final ISessionMetaDataService metaData = IGuiceContext.get(ISessionMetaDataService.class);

	@Test
	void theShedsListHoldsItsPlannedAndEndedSessionsAfterARestart() throws Exception {
		Farm<?> farm = farmWithSheds("metadata-list", "metadata-list shed");
		PackingShed<?> shed = shed(farm);
		// The ended session is planned first with no source session, then the planned one is given
		// the ended session's id as its last argument.
		PackingSession<?> ended = planSession(farm, shed, "ended", null);
		PackingSession<?> planned = planSession(farm, shed, "planned", ended.getId());
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		// Ends only the first session, so its stored status becomes finalized while the second
		// stays planned.
		inTransaction((session, system, token) -> sessions.endSession(session, farm.getName(), farm, shed.getName(), "ended", ended.getId(), ended, null, system, token));
		// Drops what was held for the farm and both sessions, and the shed's metadata cache, so
		// the list below is rebuilt from storage.
		evict(farm, ended, planned);
		metaData.clearCache(shed.getId());

		List<PackingSessionMetaDataDTO> list = inTransaction((session, system, token) -> metaData.getPackingShedSessionMetaData(session, shed));
		// Each entry is reduced to its status plus the session id inside its results, so an entry
		// whose results point at another session fails. toMap throws on a repeated session id, so
		// a session listed twice also fails.
		assertEquals(Map.of(ended.getId(), "PackingSessionFinalized " + ended.getId(), planned.getId(), "PackingSessionPlanned " + planned.getId()),
				list.stream().collect(Collectors.toMap(PackingSessionMetaDataDTO::getPackingSessionId,
						md -> md.getStatus() + " " + md.getResults().getPackingSessionId())));
		// The ended session is finalized, so the planned one is expected as current.
		PackingSessionMetaDataDTO current = inTransaction((session, system, token) -> metaData.getCurrentSessionMetaData(session, shed));
		assertEquals(planned.getId(), current.getPackingSessionId());

		// A single entry stored after a restart keeps the shed's other entries.
		metaData.clearCache(shed.getId());
		// Stores only the current DTO on an empty cache; the read after the next clear must still
		// return both ids, so storing one entry merges it into the shed's entries rather than
		// replacing them.
		inTransaction((session, system, token) -> metaData.updateSessionsMetaData(session, shed, current));
		metaData.clearCache(shed.getId());
		assertEquals(Set.of(ended.getId(), planned.getId()), inTransaction((session, system, token) -> metaData.getPackingShedSessionMetaData(session, shed)).stream()
				.map(PackingSessionMetaDataDTO::getPackingSessionId).collect(Collectors.toSet()));
	}

	@Test
	void theStatusComesFromTheDates() {
		// The shed and farm are never saved; they only carry random ids for announce to record
		// metadata under.
		PackingShed<?> shed = new PackingShed<>();
		shed.setId(UUID.randomUUID());
		Farm<?> farm = new Farm<>().setId(UUID.randomUUID());
		OffsetDateTime now = OffsetDateTime.now();
		// Three sessions differ only in their dates: no start or end gives Planned, a start alone
		// gives Started, and a start with an end gives Finalized.
		Map<UUID, String> expected = Map.of(announce(farm, shed, null, null), "PackingSessionPlanned", announce(farm, shed, now, null),
				"PackingSessionStarted", announce(farm, shed, now, now), "PackingSessionFinalized");
		assertEquals(expected, inTransaction((session, system, token) -> metaData.getPackingShedSessionMetaData(session, shed)).stream()
				.collect(Collectors.toMap(PackingSessionMetaDataDTO::getPackingSessionId, PackingSessionMetaDataDTO::getStatus)));
	}

	@Test
	void theCurrentSessionIsTheStartedThenTheSystemThenTheLatestPlannedOne() {
		PackingShed<?> shed = new PackingShed<>();
		shed.setId(UUID.randomUUID());
		OffsetDateTime now = OffsetDateTime.now();
		// Planning dates are 3, 2 and 1 days ago, and only the middle one gets the system flag.
		PackingSessionMetaDataDTO started = listed(now.minusDays(3), "PackingSessionStarted"), system = listed(now.minusDays(2), "PackingSessionPlanned"),
				latest = listed(now.minusDays(1), "PackingSessionPlanned");
		system.setSystem(true);
		List<PackingSessionMetaDataDTO> list = List.of(started, system, latest);
		// Each round stores the whole list, checks the expected current id, then finalizes that
		// entry and clears its system flag. Round one picks the started entry. Round two, with it
		// finalized, picks the system entry. Round three leaves only the latest planned one
		// unfinalized.
		for (PackingSessionMetaDataDTO current : list) {
			assertEquals(current.getPackingSessionId(), inTransaction((session, sys, token) -> metaData.updateSessionsMetaData(session, shed, list)
					.chain(() -> metaData.getCurrentSessionMetaData(session, shed)).map(PackingSessionMetaDataDTO::getPackingSessionId)));
			current.setStatus("PackingSessionFinalized");
			current.setSystem(false);
		}
	}

	/**
	 * Builds an unsaved session planned now with the given start and end, records its metadata for
	 * the shed, and returns its id for use as a map key.
	 */
	private UUID announce(Farm<?> farm, PackingShed<?> shed, OffsetDateTime start, OffsetDateTime end) {
		PackingSession<?> packingSession = new PackingSession<>();
		packingSession.setId(UUID.randomUUID());
		packingSession.setPlanningDate(OffsetDateTime.now());
		packingSession.setStartDate(start);
		packingSession.setEndDate(end);
		IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
		// replaceWith(true) makes the transaction yield a plain true whatever the service emits.
		inTransaction((session, system, token) -> sessions.createFarmPackingSessionMetaData(session, farm, shed, "announced", packingSession).replaceWith(true));
		return packingSession.getId();
	}

	/**
	 * A DTO with a random id, a planning date and a status; it is stored only when passed to
	 * updateSessionsMetaData.
	 */
	private static PackingSessionMetaDataDTO listed(OffsetDateTime planned, String status) {
		PackingSessionMetaDataDTO dto = new PackingSessionMetaDataDTO();
		dto.setPackingSessionId(UUID.randomUUID());
		dto.setPackingSessionPlanningDate(planned);
		dto.setStatus(status);
		return dto;
	}
}
