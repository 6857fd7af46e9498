/*
 * Keeps packing sessions in a static in-memory map keyed by session UUID and persists each one as
 * an arrangement with classifications plus resource items: one holds the serialized session state
 * and one each holds the scale, barcode and waste result maps. planNewSession creates those
 * records and makes the new session the system session. startNewSession stamps a start date and
 * creates staff timesheets, and endSession stamps an end date and a finalized status; each of
 * these three writes through updateCache, which replaces the map entry, rewrites the state and
 * result resource items and publishes a data-fetch event. Reads go through getSession, which
 * serves from the map or rebuilds a session with createSessionFromArrangement followed by
 * loadSessionState. Shed-level session metadata is kept in step by
 * createFarmPackingSessionMetaData, which also publishes a farm update.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.IQueryBuilderSCD;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.dbfields.PackshedClassifications;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.server.services.IStationService;
import za.co.pelbeto.web.dto.session.PackingSessionCompletedStepsDTO;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

@Singleton
@Log4j2
public class PackingSessionService implements IPackingSessionService<PackingSessionService>, IUWESystem
{
    /**
     * The map is static, so every instance of the service sees the same entries. It is the cache
     * that getSession and toPackingSessionRefresh read before going to the database. Entries are
     * written by the start, plan and end paths, by updateCache and by a fresh load. Because the
     * field is private and no code in this class removes an entry, a session stays cached for as
     * long as the class is loaded once it has been seen.
     */
    private static final Map<UUID, PackingSession<?>> sessions = new HashMap<>();
    /**
     * Reads the cache only. An id that was never loaded, started, planned or ended through this
     * class gives an empty Optional, and no database lookup is made.
     */
    public static Optional<PackingSession<?>> getCachedSession(UUID id)
    {
        return Optional.ofNullable(sessions.get(id));
    }

    /**
     * Finds a session's arrangement by id, creates the arrangement when a session is planned, and
     * gives access to the arrangement's classifications and to the result resource items linked to
     * it.
     */
    @Inject
    private IArrangementsService<?> arrangementsService;
    /**
     * Reads and writes the raw bytes behind the state and result resource items. updateCache and
     * loadSessionState address the state item by the session's state id and the result items by
     * the id of the fetched secondary record.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;
    /**
     * Supplies the farm whose pack instructions are attached to lines and stations while state is
     * loaded. It also supplies the farm set on a session that is built from an arrangement.
     */
    @Inject
    private IFarmService<?> farmService;
    // IStaffService, IStaffTimesheetService, ISessionMetaDataService, ISessionLineService, IStationService
    // are fetched lazily via IGuiceContext

    @Inject
    private Vertx vertx;

    /**
     * Receives AddPackingSessionToPackingShedAction from createFarmPackingSessionMetaData. It also
     * receives the done-lines and done-groups actions that planNewSession sends once a planned
     * session has lines.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
    /**
     * Published once, with a message that has no ids set, after startNewSession has persisted the
     * session and created its timesheets.
     */
    @Inject
    @Named("RequestGSTStartTaskGroup")
    private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroup;
    /**
     * Published at the end of each successful updateCache with the session, shed and farm ids, so
     * every persisted change to a session is announced.
     */
    @Inject
    @Named("PackingSessionDataFetch")
    private VertxEventPublisher<UWEServerMessage> packingSessionDataFetchPublisher;
    /**
     * Published when planNewSession has finished persisting and writing metadata, with the farm,
     * shed and new session ids.
     */
    @Inject
    @Named("SelectPackingSession")
    private VertxEventPublisher<UWEServerMessage> selectPackingSessionPublisher;

    /**
     * Published by planNewSession once the planned session and its copied lines are persisted,
     * just before the system packing session id is set a second time.
     */
    @Inject
    @Named("SetSystemPackingSession")
    private VertxEventPublisher<UWEServerMessage> setSystemPackingSessionPublisher;
    /**
     * Published when a session is started and when one is planned. In startNewSession the message
     * carries the shed and session ids only if a packing shed was resolved; otherwise it holds the
     * farm id alone.
     */
    @Inject
    @Named("SessionsListToWebListener")
    private VertxEventPublisher<UWEServerMessage> sessionsListToWebListener;

    @Override
    public Uni<Boolean> isSessionStarted(Mutiny.Session session, UUID uuid)
    {
        log.info("🔍 Checking if session is started: {} with session: {}", uuid, session.hashCode());
        // Resolves through getSession, so an uncached id triggers a full database load. The result
        // is true only for PackingSessionStarted; planned, finalized and missing statuses all give
        // false. A null uuid throws inside getSession before this chain is built, so the logging
        // hooks below never see that case.
        return getSession(session, uuid)
                .map(packingSession -> packingSession.getStatus() == PackingSessionStatus.PackingSessionStarted)
                .onItem().invoke(result -> log.info("✅ Session started check result: {} for session: {}", result, uuid))
                .onFailure().invoke(err -> log.error("❌ Error checking if session is started: {}", uuid, err));
    }

    @Override
    public Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID uuid)
    {
        log.trace("🔍 Getting session: {} with session: {}", uuid, session.hashCode());
        // A null id is rejected by throwing when this method is called, not by returning a failed
        // Uni. Callers that compose this into a pipeline get the exception at the call rather than
        // through onFailure.
        if (uuid == null)
        {
            log.warn("⚠️ getSession called with null UUID. Skipping lookup and returning null.");
            throw new UnsupportedOperationException("getSession called with null uuid");
        }

        // First check if the session is in the cache
        PackingSession<?> cachedSession = sessions.get(uuid);
        // A cached entry is handed back as the same object the map holds, so a caller that changes
        // it also changes what later readers of the cache see.
        if (cachedSession != null)
        {
            return Uni.createFrom().item(cachedSession);
        }

        // If not in cache, try to find it in the database
        log.trace("⚠️ Session not found in cache: {}", uuid);
        return getSessionFresh(session, uuid);
    }

    /**
     * Loads a session that is not in the cache, in three steps. First it finds the arrangement by
     * id. Next it reads the arrangement's classifications into a new PackingSession. Finally it
     * merges in the stored state and the result maps.
     */
    private Uni<PackingSession<?>> getSessionFresh(Mutiny.Session session, UUID uuid)
    {
        log.info("🔄 Getting fresh session: {}", uuid);
        // Retrieve Enterprise
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        // The session is cached only after every step has succeeded. A failure anywhere leaves no
        // cache entry for this id, so the next getSession call tries the whole load again.
        return
                arrangementsService.find(session, uuid)
                        .chain(iArrangement ->
                        {
                            log.trace("✅ Found arrangement for session ID: {}", uuid);
                            return createSessionFromArrangement(session, iArrangement)
                                    .chain(packingSession ->
                                    {
                                        // The state id comes from the PackingSessionState
                                        // classification. If the pivot query returned no row, or
                                        // that value was not UUID text, the id stays null and the
                                        // load fails below instead of reading a state resource.
                                        if (packingSession.getStateId() != null)
                                        {
                                            // Retrieve Enterprise
                                            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                                    .chain(enterprise ->
                                                            IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                    .chain(system ->
                                                                                    loadSessionState(session, packingSession, system)
                                                                                            .chain(loadedSession ->
                                                                                            {
                                                                                                // Store the session in the cache
                                                                                                sessions.put(loadedSession.getId(), loadedSession);
                                                                                                log.trace("✅ Session loaded and cached: {}", loadedSession.getId());
                                                                                                return Uni.createFrom().item(loadedSession);
                                                                                            })
                                                                    )
                                                    );
                                        }

                                        // Without a state id there is nothing to deserialize, so
                                        // the whole getSession call fails with this exception and
                                        // nothing is cached.
                                        return Uni.createFrom().failure(new RuntimeException("No state ID found for session: " + packingSession.getId()));
                                    });
                        });
    }

    /**
     * Fills a session that already carries its arrangement values. It reads the state resource,
     * resolves pack instructions against the farm, and then loads the scale, barcode and waste
     * result maps from the resource items linked to the arrangement. The identity token varargs
     * are passed on to the farm lookup and the result-item lookups. getSessionFresh and
     * toPackingSessionRefresh both call this with no tokens.
     */
    private Uni<PackingSession<?>> loadSessionState(
            Mutiny.Session session,
            PackingSession<?> packingSession,
            ISystems<?, ?> system,
            UUID... identityToken)
    {
        log.trace("📂 Loading session state for: {} with session: {}", packingSession.getId(), session.hashCode());

        // The state resource item is found by the session's state id, which must already be set
        // from the PackingSessionState classification.
        return resourceItemService.findByUUID(session, packingSession.getStateId())
                .chain(resourceItem ->
                        resourceItem.getData(session)
                                .chain((data) ->

                                {
                                    // The compressed flag comes from the arrangement and defaults
                                    // to true when the flag is empty. decompressData returns bytes
                                    // that are not gzip unchanged, so a session flagged compressed
                                    // over plain bytes still loads. Empty or null data, including
                                    // an empty array from a failed decompression, is replaced with
                                    // an empty JSON object, which the merge below treats as
                                    // changing nothing.
                                    byte[] processedData = packingSession.isCompressed() ? decompressData(data) : data;
                                    // Check if data is empty or null
                                    if (processedData == null || processedData.length == 0)
                                    {
                                        // Use default empty session data
                                        processedData = "{}".getBytes(StandardCharsets.UTF_8);
                                    }

                                    // Deserialize session state
                                    try
                                    {
                                        // readerForUpdating writes the JSON fields onto the
                                        // existing packingSession and returns that same instance
                                        // instead of building a new object. Id, status, dates,
                                        // state id and farm id that were already set from the
                                        // arrangement survive unless the stored JSON names them
                                        // too.
                                        ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);

                                        PackingSession<?> deserializedSession = om.readerForUpdating(packingSession).readValue(processedData);
                                        log.debug("✅ Loaded session state for ID: {}", deserializedSession.getStateId());
                                        // The farm is fetched by the farm id as it stands after
                                        // the merge, so a farm id in the stored JSON takes
                                        // precedence over the one read from the classification.
                                        return farmService.getFarm(session, deserializedSession.getFarmId(), system, identityToken)
                                                .chain(farm ->
                                                {
                                                    // Each line, and each station on it, gets an empty
                                                    // PackInstructionGroup when none was stored. This
                                                    // means the slot loops below never run against a
                                                    // null group.
                                                    deserializedSession.getLines().forEach(line ->
                                                    {
                                                        PackInstructionGroup linePackingGroup = line.getPackInstructionGroup();
                                                        if (linePackingGroup == null)
                                                        {
                                                            line.setPackInstructionGroup(new PackInstructionGroup());
                                                            linePackingGroup = line.getPackInstructionGroup();
                                                        }

                                                        // Slots 0 to 4 are the five instruction positions.
                                                        // Only slots that hold an id are replaced by the
                                                        // farm's PackInstruction for that id. For example, a
                                                        // group that stores ids only in slots 0 and 2 has
                                                        // just those two resolved, and the other three are
                                                        // left as they were.
                                                        for (int i = 0; i < 5; i++)
                                                        {
                                                            UUID instruction = linePackingGroup.getInstructionId(i);
                                                            if (instruction != null)
                                                            {
                                                                PackInstruction inst = (farm.getPackInstruction(instruction));
                                                                linePackingGroup.setInstruction(i, inst);
                                                            }
                                                        }
                                                        // Stations are resolved in the same way as their
                                                        // line but keep their own group, so a station can
                                                        // carry instructions that differ from its line's.
                                                        for (Station<?> station : line.getStations())
                                                        {
                                                            PackInstructionGroup stationPackingGroup = station.getPackInstructionGroup();
                                                            if (stationPackingGroup == null)
                                                            {
                                                                station.setPackInstructionGroup(new PackInstructionGroup());
                                                                stationPackingGroup = station.getPackInstructionGroup();
                                                            }
                                                            for (int i = 0; i < 5; i++)
                                                            {
                                                                UUID instruction = stationPackingGroup.getInstructionId(i);
                                                                if (instruction != null)
                                                                {
                                                                    PackInstruction inst = (farm.getPackInstruction(instruction));
                                                                    stationPackingGroup.setInstruction(i, inst);
                                                                }
                                                            }
                                                        }
                                                        log.trace("[DEBUG_LOG] Loaded line '{}' with  stations={}",
                                                                line.getName(), line.getStations().size());
                                                    });
                                                    return Uni.createFrom().item(deserializedSession);
                                                });
                                    } catch (Exception e)
                                    {
                                        // Any exception thrown while reading the JSON or building
                                        // the farm lookup fails the load here. The result-map
                                        // steps that follow are then skipped, and getSessionFresh
                                        // caches nothing.
                                        log.error("❌ Error deserializing session data: {}", packingSession.getId(), e);
                                        return Uni.createFrom().failure(e);
                                    }
                                })
                                .chain((deserializedSession) ->
                                        arrangementsService.find(session, packingSession.getId())
                                                .chain(arrangement ->
                                                        // Set up scale results
                                                        arrangement.findResourceItem(session, PackingSessionClassifications.PackingSessionScaleResults.toString(), null, system, true, true, identityToken)
                                                                .chain(ri ->
                                                                {
                                                                    // The arrangement is looked up again by session id.
                                                                    // findResourceItem returns a relation for the
                                                                    // scale-results classification, and fetching its
                                                                    // secondary side reaches the resource item whose
                                                                    // bytes hold the map of ScaleTotalsType keyed by
                                                                    // UUID. The null value and the two true flags are
                                                                    // passed the same way in all three result lookups.
                                                                    return session.fetch(ri.getSecondary()).chain(resultsItem ->
                                                                            resultsItem.getData(session)
                                                                                    .chain(data ->
                                                                                    {
                                                                                        try
                                                                                        {
                                                                                            deserializedSession.setScaleResults(
                                                                                                    IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, new TypeReference<Map<UUID, ScaleTotalsType>>()
                                                                                                    {
                                                                                                    }));
                                                                                            return Uni.createFrom().item(deserializedSession);
                                                                                        } catch (IOException e)
                                                                                        {
                                                                                            // A parse failure is rethrown unchecked inside the
                                                                                            // mapper, and Mutiny turns that into a failed Uni.
                                                                                            // Unreadable scale data therefore fails the whole
                                                                                            // load.
                                                                                            throw new RuntimeException(e);
                                                                                        }
                                                                                    }));
                                                                }).replaceWith(arrangement)
                                                )
                                                .chain(arrangement ->
                                                        // Set up barcode results
                                                        arrangement.findResourceItem(session, PackingSessionClassifications.PackingSessionBarcodeResults.toString(), null, system, true, true, identityToken)
                                                                .chain(ri ->
                                                                {
                                                                    // replaceWith(arrangement) after the scale step
                                                                    // hands the arrangement, not the session, to this
                                                                    // barcode step. The barcode step reads the map of
                                                                    // BarcodeTotalsType keyed by UUID in the same way,
                                                                    // and unreadable barcode data also fails the load.
                                                                    return session.fetch(ri.getSecondary()).chain(resultsItem ->
                                                                            resultsItem.getData(session)
                                                                                    .chain(data ->
                                                                                    {
                                                                                        try
                                                                                        {
                                                                                            deserializedSession.setBarcodeResults(
                                                                                                    IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, new TypeReference<Map<UUID, BarcodeTotalsType>>()
                                                                                                    {
                                                                                                    }));
                                                                                            return Uni.createFrom().item(deserializedSession);
                                                                                        } catch (IOException e)
                                                                                        {
                                                                                            throw new RuntimeException(e);
                                                                                        }
                                                                                    }));
                                                                }).replaceWith(arrangement)
                                                )
                                                .chain(arrangement ->
                                                        // Set up waste results
                                                        arrangement.findResourceItem(session, PackingSessionClassifications.PackingSessionWasteResults.toString(), null, system, true, true, identityToken)
                                                                .chain(ri ->
                                                                {
                                                                    // Waste is the one result map with a recovery path.
                                                                    // When the bytes cannot be parsed, it starts from a
                                                                    // placeholder map instead of failing. A failure
                                                                    // while fetching the item or its data still
                                                                    // propagates as usual.
                                                                    return session.fetch(ri.getSecondary()).chain(resultsItem ->
                                                                            resultsItem.getData(session)
                                                                                    .chain(data ->
                                                                                    {
                                                                                        try
                                                                                        {
                                                                                            deserializedSession.setWasteResults(
                                                                                                    IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, new TypeReference<Map<UUID, WasteTotalsType>>() { })
                                                                                            );
                                                                                            return Uni.createFrom().item(deserializedSession);
                                                                                        } catch (Exception e)
                                                                                        {
                                                                                            // Initialize current session's waste results with a placeholder entry
                                                                                            log.warn("⚠️ Failed to deserialize Waste Results for session {}. Initializing new empty Waste Results.", packingSession.getId(), e);
                                                                                            try {
                                                                                                // The placeholder map holds a single new
                                                                                                // WasteTotalsType under a fixed UUID key. It is set
                                                                                                // on the session and then written over the
                                                                                                // unparseable bytes of the same resource item, so
                                                                                                // the next load finds a readable map.
                                                                                                Map<UUID, WasteTotalsType> emptyWaste = new HashMap<>();
                                                                                                // Add a placeholder entry
                                                                                                emptyWaste.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), new WasteTotalsType());

                                                                                                deserializedSession.setWasteResults(emptyWaste);
                                                                                                // Persist the placeholder
                                                                                                byte[] bytes = writeValueAsString(emptyWaste).getBytes(StandardCharsets.UTF_8);
                                                                                                // The surrounding try only catches errors raised
                                                                                                // while building this write. If the returned Uni
                                                                                                // itself fails, that failure propagates and the load
                                                                                                // fails even though the in-memory value was already
                                                                                                // set.
                                                                                                return resourceItemService.updateResourceData(session, bytes, resultsItem.getId())
                                                                                                        .replaceWith(deserializedSession);
                                                                                            } catch (Throwable t) {
                                                                                                log.error("❌ Unable to persist initialized Waste Results for session {}", packingSession.getId(), t);
                                                                                                // Proceed with in-memory initialized value
                                                                                                return Uni.createFrom().item(deserializedSession);
                                                                                            }
                                                                                        }
                                                                                    }));
                                                                }).replaceWith(deserializedSession)
                                                )
                                )
                );
    }

    /**
     * Creates a new resource item under the session's timesheets resource id. The item is named
     * SessionTimesheetsList, is classified as session staff timesheets, and holds the serialized
     * form of an empty PackingStaffTimesheet list. Nothing existing is read or merged.
     */
    @Override
    public Uni<Void> createNewSessionAssignedTimesheets(Mutiny.Session session,
                                                        PackingSession<?> packingSession,
                                                        ISystems<?, ?> system,
                                                        UUID... identityToken)
    {
        log.info("👥 Updating assigned timesheets for session: {} with session: {}", packingSession.getId(), session.hashCode());
        List<PackingStaffTimesheet> sessionTimesheets = new ArrayList<>();
        String json = writeValueAsString(sessionTimesheets);
        byte[] dataBytes = json.getBytes(StandardCharsets.UTF_8);

        // Store the timesheet data
        return resourceItemService.create(session, StaffClassifications.SessionStaffTimesheetsResourceItem.toString(), packingSession.getTimeSheetsResourceId(), "SessionTimesheetsList", dataBytes, system, identityToken)
                .replaceWithVoid();
    }

    /**
     * Announces a session's metadata to the farm through farmUpdatePublisher and puts it in the
     * shed's metadata list. The status is derived from the dates,
     * not from the session's status field: an end date means finalized, otherwise a start date
     * means started, otherwise planned. farm and packingShed must be non-null, because both ids
     * are read unguarded.
     */
    @Override
    public Uni<Void> createFarmPackingSessionMetaData(Mutiny.Session session,
                                                      Farm<?> farm,
                                                      PackingShed<?> packingShed,
                                                      String name,
                                                      PackingSession<?> packingSession)
    {
        log.trace("📊 Creating farm packing session metadata for session: {} with session: {}", packingSession.getId(), session.hashCode());
        // Publish the session metadata as a farm update
        UWEServerMessage message = new UWEServerMessage();
        // The message carries only the farm, shed and session ids. The metadata itself travels as
        // a JSON string property on the farm action built further down.
        message.setFarmId(farm.getId());
        message.setPackshedId(packingShed.getId());
        message.setPackingSessionId(packingSession.getId());

        PackingSessionMetaDataDTO metaData = new PackingSessionMetaDataDTO();
        metaData.setPackingSessionName(name);
        metaData.setPackingSessionEndDate(packingSession.getEndDate());
        metaData.setReportName(packingSession.getReportName());
        metaData.setPackingSessionPlanningDate(packingSession.getPlanningDate());
        metaData.setPackingSessionStartDate(packingSession.getStartDate());
        metaData.setPackingSessionId(packingSession.getId());
        // The season comes from getCurrentSeason at the moment of this call rather than from the
        // session. Metadata written again later for an old session therefore carries the season
        // current at that time.
        metaData.setPackingSessionSeason(getCurrentSeason());
        if (metaData.getStatus() == null)
        {
            if (metaData.getPackingSessionEndDate() != null)
            {
                metaData.setStatus(PackingSessionStatus.PackingSessionFinalized.toString());
            } else if (metaData.getPackingSessionStartDate() != null)
            {
                metaData.setStatus(PackingSessionStatus.PackingSessionStarted.toString());
            } else
            {
                metaData.setStatus(PackingSessionStatus.PackingSessionPlanned.toString());
            }
        }
        // Filled only when absent, so the serialized metadata always has a steps object.
        if (metaData.getSteps() == null)
        {
            metaData.setSteps(new PackingSessionCompletedStepsDTO());
        }
        // Set system flag if this is the system session
        try
        {
            // The system flag is only ever set to true here. When getSystemPackingSessionId
            // throws, returns null or returns a different id, the flag keeps the DTO's default.
            // The flag decides which branch of the list update below is taken.
            java.util.UUID sysId = getSystemPackingSessionId();
            if (sysId != null && sysId.equals(metaData.getPackingSessionId()))
            {
                metaData.setSystem(true);
            }
        } catch (Throwable _t)
        {
            // ignore
        }
        // Include bonus structure so restore can reconstruct with correct config
        try
        {
            // If reading the bonus structure throws, the error is swallowed and the metadata is
            // published and stored without it.
            metaData.setBonusStructure(packingSession.getBonusStructure());
        } catch (Throwable _t)
        {
            // ignore
        }
        var metadataJson = writeValueAsString(metaData);
        log.trace("📝 Metadata JSON: {}", metadataJson);
        
        // The JSON is attached under the packingSessionMetaData property. Publishing happens
        // before the database update below, so listeners can receive metadata that then fails to
        // be stored.
        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<UWEServerMessage>(message)
                .setFarmAction(FarmAction.AddPackingSessionToPackingShedAction);
        fia.addProperty("packingSessionMetaData",metadataJson);
        farmUpdatePublisher.publish(fia);
        log.trace("📝 Published metadata to farmUpdatePublisher");

        // Nothing consumes FarmUpdate in this module, so the shed's metadata list takes the entry here: a system entry
        // through the upsert that makes it the only system one, any other in place of its earlier entry.
        ISessionMetaDataService metaDataService = IGuiceContext.get(ISessionMetaDataService.class);
        return metaDataService.getPackingShedSessionMetaData(session, packingShed)
                .chain(list -> {
                    if (metaData.isSystem())
                        return metaDataService.updateSessionsMetaData(session, packingShed, metaData);
                    // A non-system entry is written by editing the list in place. Every entry with
                    // the same session id is removed and the new one is appended, so repeated
                    // calls for one session leave exactly one entry. For example, a list [A, B]
                    // updated with new metadata for B becomes [A, B'], with B' last.
                    list.removeIf(md -> metaData.getPackingSessionId().equals(md.getPackingSessionId()));
                    list.add(metaData);
                    return metaDataService.updateSessionsMetaData(session, packingShed, list);
                })
                .replaceWithVoid()
                .onItem().invoke(() -> log.info("✅ Created farm packing session metadata for session: {}", packingSession.getId()))
                .onFailure().invoke(err -> log.error("❌ Error creating farm packing session metadata: {}", packingSession.getId(), err));
    }

    /**
     * Marks a session as started, caches it, announces it, persists it through updateCache and
     * creates timesheets for enabled staff. It returns the same session object that was passed in.
     * The status and start date are set on that object before anything is persisted, so they stay
     * set even if a later step fails.
     */
    @Override
    public Uni<PackingSession<?>> startNewSession(Mutiny.Session session,
                                                  String farmName,
                                                  Farm<?> farm,
                                                  String packShedName,
                                                  String name,
                                                  PackingSession<?> packingSession,
                                                  ISystems<?, ?> system,
                                                  UUID... identityToken)
    {
        log.info("▶️ Starting new session: '{}' for farm: '{}' with session: {}", name, farmName, session.hashCode());
        // Update the session object
        packingSession.setStatus(PackingSessionStatus.PackingSessionStarted);
        // The start time uses the server clock and default zone. Because an end date is never set
        // here, this start date is what makes createFarmPackingSessionMetaData report the session
        // as started.
        packingSession.setStartDate(OffsetDateTime.now());
        packingSession.getReportName(true);

        // Propagate bonus structure into all stations defensively
        packingSession.getStations().forEach(st -> {
            // Every totals entry held by a station, whether scale, barcode or waste, is pointed at
            // the session's bonus structure as it stands at start time.
            st.getScaleResults().forEach((k, v) -> v.setBonusStructure(packingSession.getBonusStructure()));
            st.getBarcodeResults().forEach((k, v) -> v.setBonusStructure(packingSession.getBonusStructure()));
            st.getWasteResults().forEach((k, v) -> v.setBonusStructure(packingSession.getBonusStructure()));
        });

        // The session is cached before anything is persisted. If updateCache or the timesheet step
        // fails later, the cache still holds the started session.
        sessions.put(packingSession.getId(), packingSession);

        log.info("📝 Updating arrangement for session: {} with ID: {}", name, packingSession.getId());

        UWEServerMessage message = new UWEServerMessage();
        message.setFarmId(farm.getId());

        // Resolve the packing shed: system shed, then system shed id, then shed name
        PackingShed<?> ps = farm.getSystemPackingShed();
        // Three lookups are tried in turn, and each runs only if the earlier one found nothing. An
        // exception from either fallback lookup is swallowed, so failing to resolve a shed never
        // stops the start.
        if (ps == null)
        {
            try
            {
                java.util.UUID sysShedId = getSystemPackingShedId();
                if (sysShedId != null)
                {
                    ps = farm.getPackingShed(sysShedId);
                }
            }
            catch (Throwable _t)
            {
                // ignore, will try by name below
            }
        }
        if (ps == null && !com.google.common.base.Strings.isNullOrEmpty(packShedName))
        {
            try
            {
                ps = farm.getPackingShed(packShedName);
            }
            catch (Throwable _t)
            {
                // ignore and continue with null
            }
        }

        // When no shed is found, the session still starts and is persisted, but the message sent
        // to the web listener below carries only the farm id.
        if (ps == null)
        {
            log.warn("⚠️ No system packshed found for farm: {}", farm.getId());
        }
        else
        {
            message.setPackshedId(ps.getId());
            message.setPackingSessionId(packingSession.getId());

            PackingSessionMetaDataDTO metaData = new PackingSessionMetaDataDTO();
            metaData.setPackingSessionName(name);
            metaData.setPackingSessionEndDate(null);
            metaData.setReportName(packingSession.getReportName());
            metaData.setPackingSessionPlanningDate(packingSession.getPlanningDate());
            metaData.setPackingSessionStartDate(packingSession.getStartDate());
            metaData.setPackingSessionId(packingSession.getId());
            metaData.setPackingSessionSeason(getCurrentSeason());
            // Include bonus structure snapshot to avoid reporting mismatches
            try { metaData.setBonusStructure(packingSession.getBonusStructure()); } catch (Throwable _t) {}
            var metadataJson = writeValueAsString(metaData);
            log.debug("📝 Metadata JSON: {}", metadataJson);
            var messageJson = writeValueAsString(message);
            log.debug("📝 Server message JSON: {}", messageJson);

            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<UWEServerMessage>(message)
                    .setFarmAction(FarmAction.AddPackingSessionToPackingShedAction);
            fia.addProperty("packingSessionMetaData",metadataJson);
            log.info("📝 Skipping farmUpdatePublisher.publish during startNewSession to stay on same Vert.x context");
        }


        // Reset running counts so new session totals start from zero
        this.resetStationRunningCounts();
        this.resetStationRunningTotals();
        this.resetStationRunningLockouts();

        // Sent before persistence, so the web side can hear about the session before its data has
        // been written.
        this.sessionsListToWebListener.publish(message);

        // Persist the session, then create timesheets for enabled staff
        return this.updateCache(session, packingSession.getId(), packingSession, system, identityToken)
                .chain(updatedSession ->
                {
                    // Create timesheets for all enabled staff based on their grader assignments
                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                    IStaffTimesheetService<?> timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                    // Timesheets are created only after updateCache has persisted the session.
                    // transformToUniAndConcatenate handles the enabled staff one at a time in list
                    // order, and a failure for any member fails the whole start.
                    return staffService.getStaffEnabled(session)
                            .chain(staffEnabled -> {
                                return io.smallrye.mutiny.Multi.createFrom().iterable(staffEnabled)
                                        .onItem().transformToUniAndConcatenate(staff -> {
                                            // Handle the system grader (-10111) - create a one year timesheet on every station
                                            if (staff.getStaffId() == -10111) {
                                                // For the staff id checked above, one timesheet is
                                                // created on each station of the session, running
                                                // from now for one year with multiplier 1. A session
                                                // with no stations gets none.
                                                return Multi.createFrom().iterable(updatedSession.getStations())
                                                        .onItem().transformToUniAndConcatenate(station -> {
                                                            return timesheetService.createTimesheet(session, farm, staff, station, updatedSession,
                                                                    new PackingStaffTimesheet()
                                                                            .setStaffMemberNumber(-10111)
                                                                            .setEndDateTime(OffsetDateTime.now().plusYears(1))
                                                                            .setStartDateTime(OffsetDateTime.now())
                                                                            .setStationNumber(station.getStationNumber())
                                                                            .setId(UUID.randomUUID())
                                                                            .setStaffMultiplier(1),
                                                                    null, system, identityToken);
                                                        }).collect().asList().replaceWithVoid();
                                            }
                                            // Handle regular graders - create timesheet only at their assigned station
                                            else if (updatedSession.getBonusStructure().isImportStaffStartingStations() && staff.getStartingStationNumber() > 1 && staff.getStartingStationNumber() < 254) {
                                                // Other staff get a timesheet only when the bonus
                                                // structure imports starting stations and the
                                                // starting station number lies between 2 and 253
                                                // inclusive. For example, a starting station of 1 or
                                                // 254 creates nothing, while 12 creates a one-year
                                                // timesheet at station 12 if the session has that
                                                // station. A station the session does not have is
                                                // skipped without error.
                                                Station<? extends Station<?>> station = updatedSession.getStation(staff.getStartingStationNumber());
                                                if (station != null) {
                                                    return timesheetService.createTimesheet(session, farm, staff, station, updatedSession,
                                                            new PackingStaffTimesheet()
                                                                    .setStaffMemberNumber(staff.getStaffId())
                                                                    .setEndDateTime(OffsetDateTime.now().plusYears(1))
                                                                    .setStartDateTime(OffsetDateTime.now())
                                                                    .setStationNumber(station.getStationNumber())
                                                                    .setId(UUID.randomUUID())
                                                                    .setStaffMultiplier(1),
                                                            null, system, identityToken).replaceWithVoid();
                                                }
                                            }
                                            // Staff who match neither case contribute a completed
                                            // void item, so the concatenation carries on to the
                                            // next member.
                                            return Uni.createFrom().voidItem();
                                        }).collect().asList().replaceWithVoid();
                            });
                })
                .onItem().invoke(() -> {
                    // Fire off the grader start task group publisher
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    // This runs only after persistence and timesheet creation have succeeded.
                    // Publishing errors are logged and swallowed, so the started session is still
                    // returned.
                    try
                    {
                        requestGSTStartTaskGroup.publish(serverMessage);
                        log.info("📝 Published message to requestGSTStartTaskGroup");
                    } catch (Exception e)
                    {
                        log.error("❌ Error publishing to requestGSTStartTaskGroup: {}", e.getMessage(), e);
                    }
                    log.info("✅ Started session: {} with ID: {}", name, packingSession.getId());
                })
                .replaceWith(packingSession);
    }


    /**
     * Builds a brand new planned session and creates its arrangement, classifications, involved
     * party and resource items. It then optionally copies lines and stations from oldSessionId,
     * persists the result, makes it the system session and writes its shed metadata. The returned
     * session is the persisted new one. Each step is chained, so a failure anywhere fails the
     * whole Uni, but cache and system-id changes made before that point remain.
     */
    @Override
    public Uni<PackingSession<?>> planNewSession(Mutiny.Session session,
                                                 String farmName,
                                                 Farm<?> farm,
                                                 String packShedName,
                                                 PackingShed<?> packingShed,
                                                 String name,
                                                 java.util.UUID oldSessionId,
                                                 ISystems<?, ?> system,
                                                 UUID... identityToken)
    {
        log.info("🚀 Planning new session: '{}' for farm: '{}' and packing shed: '{}' with session: {}",
                 name, farmName, packShedName, session.hashCode());

        // Create a completely new session object instead of copying the old one
        // This ensures we have a clean session with default values
        PackingSession<?> newSession = new PackingSession();
        newSession.setId(UUID.randomUUID());
        newSession.setName(name);
        newSession.setPlanningDate(OffsetDateTime.now());
        newSession.setStatus(PackingSessionStatus.PackingSessionPlanned);

        // Initialize resource IDs
        UUID newResourceId = UUID.randomUUID();
        // The state id and the timesheets resource id are fixed up front. The state resource item
        // created in step 4 then uses an id the session already records.
        newSession.setStateId(newResourceId);
        newSession.setTimeSheetsResourceId(UUID.randomUUID());

        // Set default values
        newSession.setFarm(farm);
        newSession.setPackshed(packingShed);
        // Stored uncompressed, and the compressed classification written in step 2 says false.
        // Later loads therefore do not expect gzip state for sessions planned here.
        newSession.setCompressed(false);
        // Marked as the system session. createFarmPackingSessionMetaData sets its own system flag
        // by comparing against getSystemPackingSessionId, which is pointed at this id once the
        // arrangement exists.
        newSession.setSystem(true);

        log.info("📋 Created new session object with ID: {} and name: {}", newSession.getId(), name);

        // Create a new arrangement for the session
        log.info("📝 Step 1: Creating arrangement for session: {} with ID: {}", name, newSession.getId());
        // The arrangement is created with the session's own id. That is what later lets
        // getSession, updateCache and endSession find it with arrangementsService.find by session
        // id.
        return arrangementsService.create(session, GraderArrangementTypes.PackingSession.toString(), newSession.getId(), DefaultClassifications.NoClassification.toString(), name, system, identityToken)
                .chain(arrangement ->
                {
                    log.trace("✅ Created arrangement for session: {}", newSession.getId());

                    // Generate a unique report name for the new session
                    newSession.getReportName(true);

                    // Add the session to the sessions map
                    sessions.put(newSession.getId(), newSession);
                    
                    // Set this as the system packing session
                    setSystemPackingSessionId(newSession.getId());
                    
                    // Step 2: Add all required classifications
                    log.info("📝 Step 2: Adding classifications to the arrangement");

                    // The new arrangement is looked up again and each classification is added in
                    // sequence, one Uni after another. The start and end dates are stored with no
                    // value and are read back later by the pivot query in
                    // createSessionFromArrangement.
                    return arrangementsService.find(session, newSession.getId())
                            .chain(arr -> {

                                // Add start date classification (initially null)
                                log.info("  - Adding PackingSessionStartDate classification: null");
                                return arr.addOrUpdateClassification(session,
                                                PackingSessionClassifications.PackingSessionStartDate.toString(),
                                                null,
                                                system, identityToken)
                                        .chain(result1 -> {
                                            // Add planning date classification
                                            log.info("  - Adding PackingSessionPlanningDate classification: {}", newSession.getPlanningDate().format(DateTimeFormatter.ISO_DATE_TIME));
                                            // The planning date is written as ISO date-time text
                                            // that includes the offset. configureSessionDates can
                                            // therefore read it back with OffsetDateTime.parse
                                            // without using the zone fallback.
                                            return arr.addOrUpdateClassification(session,
                                                    PackingSessionClassifications.PackingSessionPlanningDate.toString(),
                                                    newSession.getPlanningDate().format(DateTimeFormatter.ISO_DATE_TIME),
                                                    system, identityToken);
                                        })
                                        .chain(result2 -> {
                                            // Add end date classification (initially null)
                                            log.info("  - Adding PackingSessionEndDate classification: null");
                                            return arr.addOrUpdateClassification(session,
                                                    PackingSessionClassifications.PackingSessionEndDate.toString(),
                                                    null,
                                                    system, identityToken);
                                        }).chain(result3 -> {
                                            // Add compressed classification
                                            log.info("  - Adding PackingSessionCompressed classification: {}", newSession.isCompressed());
                                            // Written as the boolean's text, which
                                            // createSessionFromArrangement parses back with
                                            // Boolean.parseBoolean.
                                            return arr.addOrUpdateClassification(session,
                                                    PackingSessionClassifications.PackingSessionCompressed.toString(),
                                                    String.valueOf(newSession.isCompressed()),
                                                    system, identityToken);
                                        })
                                        .chain(result4 -> {
                                            // Add farm ID classification
                                            log.info("  - Adding PackingSessionFarmID classification: {}", farm.getId());
                                            return arr.addOrUpdateClassification(session,
                                                    PackingSessionClassifications.PackingSessionFarmID.toString(),
                                                    farm.getId().toString(),
                                                    system, identityToken);
                                        })
                                        .chain(result5 -> {
                                            // Add packing shed ID classification
                                            log.info("  - Adding PackingSessionPackshedID classification: {}", packingShed.getId());
                                            return arr.addOrUpdateClassification(session,
                                                    PackingSessionClassifications.PackingSessionPackshedID.toString(),
                                                    packingShed.getId().toString(),
                                                    system, identityToken);
                                        })
                                        .chain(result6 -> {
                                            // Add status classification
                                            log.info("  - Adding PackingSessionStatus classification: {}", newSession.getStatus());
                                            // Stored as the status's toString text.
                                            // createSessionFromArrangement passes that text to
                                            // PackingSessionStatus.valueOf, so the two must match.
                                            return arr.addOrUpdateClassification(session,
                                                    PackingSessionClassifications.PackingSessionStatus.toString(),
                                                    newSession.getStatus().toString(),
                                                    system, identityToken);
                                        })
                                        .chain(result7 -> {
                                            // Link the packing shed involved party
                                            return packingShed.getDb(session)
                                                    .chain(packingShedIP-> {
                                                        log.info("📝 Step 3: Adding involved party for packingShed: {}", packingShed.getId());
                                                        // The shed's database record is attached as an
                                                        // involved party under the packshed classification,
                                                        // with the session's report name as the value.
                                                        return arr.addOrReuseInvolvedParty(session,
                                                                PackshedClassifications.PackShedClassifications.toString(),
                                                                packingShedIP,
                                                                newSession.getReportName(),
                                                                system, identityToken);
                                                    });
                                        })
                                .chain(result8 -> {
                                    // Step 4: Create resource items
                                    log.info("📝 Step 4: Creating resource items");

                                                    // When the shed has no id, this step writes nothing
                                                    // and passes the arrangement on unchanged.
                                                    if (packingShed.getId() != null)
                                                    {
                                                        log.info("  - Creating session state resource: {}", newSession.getStateId());
                                                        var bytes = writeValueAsBytes(newSession);
                                                        // The serialized new session is stored under its
                                                        // state id. The created item's id is also recorded
                                                        // as the PackingSessionState classification, which
                                                        // createSessionFromArrangement reads back as the
                                                        // state id.
                                                        return resourceItemService.create(session, PackingSessionClassifications.PackingSessionState.toString(), newSession.getStateId(), newSession.getName(), bytes, system, identityToken)
                                                                .chain(resourceItem -> {
                                                                    return arr.addOrUpdateClassification(session,
                                                                            PackingSessionClassifications.PackingSessionState.toString(),
                                                                            resourceItem.getId().toString(),
                                                                            system, identityToken);
                                                                });
                                                    } else {
                                                        log.warn("⚠️ PackingShed ID is null, skipping resource item creation");
                                                        return Uni.createFrom().item(arr);
                                                    }
                                                })
                                                .chain(result9 -> {
                                                    // Create scale results resource item
                                                    UUID scaleStateId = UUID.randomUUID();
                                                    log.info("  - Creating scale results resource: {}", scaleStateId);
                                                    var bytes = writeValueAsBytes(newSession.getScaleResults());
                                                    return resourceItemService.create(session, PackingSessionClassifications.PackingSessionScaleResults.toString(), scaleStateId, newSession.getId().toString(), bytes, system, identityToken)
                                                            .chain(resourceItem -> {
                                                                return arr.addOrReuseResourceItem(session,
                                                                        PackingSessionClassifications.PackingSessionScaleResults.toString(),
                                                                        resourceItem,
                                                                        null,
                                                                        system, identityToken);
                                                            });
                                                }).chain(result10 -> {
                                                    // Create barcode results resource item
                                                    UUID barcodeStateId = UUID.randomUUID();
                                                    log.info("  - Creating barcode results resource: {}", barcodeStateId);
                                                    var bytes = writeValueAsBytes(newSession.getBarcodeResults());
                                                    return resourceItemService.create(session, PackingSessionClassifications.PackingSessionBarcodeResults.toString(), barcodeStateId, newSession.getId().toString(), bytes, system, identityToken)
                                                            .chain(resourceItem -> {
                                                                return arr.addOrReuseResourceItem(session,
                                                                        PackingSessionClassifications.PackingSessionBarcodeResults.toString(),
                                                                        resourceItem,
                                                                        null,
                                                                        system, identityToken);
                                                            });
                                                }).chain(result11 -> {
                                                    // Create waste results resource item
                                                    UUID wasteStateId = UUID.randomUUID();
                                                    log.info("  - Creating waste results resource: {}", wasteStateId);
                                                    var bytes = writeValueAsBytes(newSession.getWasteResults());
                                                    return resourceItemService.create(session, PackingSessionClassifications.PackingSessionWasteResults.toString(), wasteStateId, newSession.getId().toString(), bytes, system, identityToken)
                                                            .chain(resourceItem -> {
                                                                return arr.addOrReuseResourceItem(session,
                                                                        PackingSessionClassifications.PackingSessionWasteResults.toString(),
                                                                        resourceItem,
                                                                        null,
                                                                        system, identityToken);
                                                            });
                                                })
                                                .chain(() -> {
                                                    // Update session meta data
                                                    ISessionMetaDataService metaDataService = IGuiceContext.get(ISessionMetaDataService.class);

                                                    // Metadata for the planned session is written here,
                                                    // before any lines are copied. It is written a
                                                    // second time near the end, once copying and
                                                    // persistence are done.
                                                    return metaDataService.getPackingShedSessionMetaData(session, packingShed)
                                                            .chain(sessionList ->

                                                                    createFarmPackingSessionMetaData(session,
                                                                            farm,
                                                                            packingShed,
                                                                            newSession.getName(),
                                                                            newSession)
                                                                    .replaceWith(newSession));
                                                })
                        .chain(plannedSession -> {
                            // Copy lines/stations from the old session if one was provided
                            if (oldSessionId != null)
                            {
                                // Lines and stations are copied from the old session. The old
                                // session is loaded through getSession, so one that is not cached
                                // is read from the database first. Only names, station numbers,
                                // grader numbers and the five instruction entries are copied;
                                // every id is new and no result totals are carried over.
                                return this.getSession(session, oldSessionId)
                                        .chain(oldSession -> {
                                            return Multi.createFrom().iterable(oldSession.getLines())
                                                    .onItem().transformToUniAndConcatenate(oldLine -> {
                                                        // Create a new line copying the old one's properties
                                                        var newLine = new SessionLine();
                                                        newLine.setId(UUID.randomUUID());
                                                        newLine.setName(oldLine.getName());
                                                        newLine.setPackInstructionGroup(
                                                            new PackInstructionGroup()
                                                                .setId(UUID.randomUUID())
                                                                .setInstruction1(oldLine.getPackInstructionGroup().getInstruction1())
                                                                .setInstruction2(oldLine.getPackInstructionGroup().getInstruction2())
                                                                .setInstruction3(oldLine.getPackInstructionGroup().getInstruction3())
                                                                .setInstruction4(oldLine.getPackInstructionGroup().getInstruction4())
                                                                .setInstruction5(oldLine.getPackInstructionGroup().getInstruction5())
                                                        );
                                                        plannedSession.addLine(newLine);

                                                        // An old line with no stations gives an empty new
                                                        // list, so that line is created without stations.
                                                        List<Station<?>> stations = oldLine.getStations();
                                                        List<Station<?>> newStations = new ArrayList<>();
                                                        if (stations != null)
                                                        {
                                                            for (var oldStation : stations)
                                                            {
                                                                var newStation = new Station();
                                                                newStation.setId(UUID.randomUUID());
                                                                newStation.setStationNumber(oldStation.getStationNumber());
                                                                // The grader is rebuilt from its number alone rather
                                                                // than shared with the old station.
                                                                newStation.setGrader(new Grader().setGraderNumber(oldStation.getGraderNumber()));
                                                                newStation.setLineName(newLine.getName());
                                                                newStation.setPackInstructionGroup(
                                                                    new PackInstructionGroup()
                                                                        .setId(UUID.randomUUID())
                                                                        .setInstruction1(oldStation.getPackInstructionGroup().getInstruction1())
                                                                        .setInstruction2(oldStation.getPackInstructionGroup().getInstruction2())
                                                                        .setInstruction3(oldStation.getPackInstructionGroup().getInstruction3())
                                                                        .setInstruction4(oldStation.getPackInstructionGroup().getInstruction4())
                                                                        .setInstruction5(oldStation.getPackInstructionGroup().getInstruction5())
                                                                );
                                                                newStations.add(newStation);
                                                            }
                                                        }

                                                        ISessionLineService<?> sessionLineService = IGuiceContext.get(ISessionLineService.class);
                                                        IStationService<?> stationService = IGuiceContext.get(IStationService.class);

                                                        // Each copied line is created through the line
                                                        // service. Its stations are then created one after
                                                        // another through the station service, and each
                                                        // station is added to the line as soon as it has
                                                        // been created.
                                                        return sessionLineService.createSessionLine(session, farmName, farm, packShedName, packingShed, newLine.getName(), plannedSession, newLine, system, identityToken)
                                                                .chain(sessionLine -> {
                                                                    plannedSession.addLine(sessionLine);
                                                                    // The old session's bonus structure is set again for
                                                                    // every copied line; the value is the same each
                                                                    // time.
                                                                    plannedSession.setBonusStructure(oldSession.getBonusStructure());
                                                                    
                                                                    // Recreate stations
                                                                    return Multi.createFrom().iterable(newStations)
                                                                            .onItem().transformToUniAndConcatenate(station -> {
                                                                                return stationService.createStation(session, farmName, farm, packShedName, sessionLine, station.getStationNumber(), station, plannedSession, null, system, identityToken)
                                                                                        .invoke(updatedStation -> {
                                                                                            sessionLine.addStation(updatedStation, plannedSession);
                                                                                        });
                                                                            })
                                                                            .collect().asList()
                                                                            .replaceWith(sessionLine);
                                                                }).chain(copiedLine -> {
                                                                    // The created line is removed and added again after
                                                                    // its stations are attached, which leaves the
                                                                    // session holding that line object with its
                                                                    // stations.
                                                                    plannedSession.removeLine(copiedLine);
                                                                    plannedSession.addLine(copiedLine);
                                                                    return Uni.createFrom().voidItem();
                                                                });
                                                    })
                                                    .collect().asList()
                                                    .replaceWith(plannedSession);
                                    });
                            }
                            // Without an old session id, the planned session passes on unchanged
                            // and has no lines.
                            return Uni.createFrom().item(plannedSession);
                        })
                        .chain((plannedSession) -> {
                                    // Update cache
                            return this.updateCache(session, plannedSession.getId(), plannedSession, system, identityToken)
                                                            .chain((persistedSession) ->
                                                            {
                                                                // After persistence, the system session is announced
                                                                // and the system id is set again, this time pointing
                                                                // at a session that holds any copied lines.
                                                                UWEServerMessage serverMessage = new UWEServerMessage();
                                                                serverMessage.setFarmId(farm.getId());
                                                                serverMessage.setPackshedId(packingShed.getId());
                                                                serverMessage.setPackingSessionId(newSession.getId());
                                                                setSystemPackingSessionPublisher.publish(serverMessage);
                                                                setSystemPackingSessionId(newSession.getId());
                                                                return Uni.createFrom().item(persistedSession);
                                                            });
                                        })
                                        .chain((finalResult) ->
                                                // Create farm packing session meta data
                                                createFarmPackingSessionMetaData(session, farm, packingShed, name, newSession)
                                                        .replaceWith(newSession)
                                                        .invoke(finalResult1 -> {
                                                               // This runs after the second metadata write. The web
                                                               // list and the session selection are both told about
                                                               // the new session.
                                                               UWEServerMessage serverMessage = new UWEServerMessage();
                                                               serverMessage.setFarmId(farm.getId());
                                                               serverMessage.setPackshedId(packingShed.getId());
                                                               serverMessage.setPackingSessionId(newSession.getId());
                                                               sessionsListToWebListener.publish(serverMessage);
                                                               selectPackingSessionPublisher.publish(serverMessage);
                                                            // The done-lines and done-groups actions are sent
                                                            // only when lines exist, and both go through one
                                                            // action and one message object. The data map is not
                                                            // cleared between the two publishes, so the second
                                                            // one carries both doneLines and doneGroups.
                                                            if (!finalResult.getLines().isEmpty())
                                                            {
                                                                FarmIdentifiableAction<UWEServerMessage> fia = new FarmIdentifiableAction<UWEServerMessage>(serverMessage);
                                                                fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
                                                                serverMessage.getData().put("doneLines", "true");
                                                                farmUpdatePublisher.publish(fia);
                                                                fia.setFarmAction(FarmAction.SessionMetaDataDoneGroups);
                                                                serverMessage.getData().put("doneGroups", "true");
                                                                farmUpdatePublisher.publish(fia);
                                                            }
                                                        })
                                                        // Then refresh the session meta data for the shed
                                                        .chain(() -> {
                                                            // The shed's metadata is refreshed only when an old
                                                            // session id was given. onFailure().invoke only
                                                            // logs, so a failed refresh still fails the returned
                                                            // Uni.
                                                            if (oldSessionId != null && packingShed != null)
                                                            {
                                                                var svc = IGuiceContext.get(ISessionMetaDataService.class);
                                                                return svc.refreshSessionsMetaData(session, packingShed.getId())
                                                                        .onFailure().invoke(e -> log.warn("Failed to refresh session metadata for shed {} after planning new session", packingShed.getId(), e))
                                                                        .replaceWithVoid();
                                                            }
                                                            return Uni.createFrom().voidItem();
                                                        })
                                                        .replaceWith(finalResult));
                            });
                });
    }

    /**
     * Finalizes a session: it sets the status and end date, updates three classifications on its
     * arrangement, persists through updateCache and then rewrites the shed metadata when a shed
     * can be resolved. The returned object is the passed-in session.
     */
    @Override
    public Uni<PackingSession<?>> endSession(Mutiny.Session session,
                                             String farmName,
                                             Farm<?> farm,
                                             String packShedName,
                                             String oldSessionName,
                                             java.util.UUID oldSessionId,
                                             PackingSession<?> packingSession,
                                             String sessionName,
                                             ISystems<?, ?> system,
                                             UUID... identityToken)
    {
        log.info("🏁 Ending session: '{}' with ID: {} and planning new session: '{}' with session: {}",
                 oldSessionName, oldSessionId, sessionName, session.hashCode());
        // Update the session object
        packingSession.setStatus(PackingSessionStatus.PackingSessionFinalized);
        // The end date is what makes createFarmPackingSessionMetaData report this session as
        // finalized, whatever its other fields say.
        packingSession.setEndDate(OffsetDateTime.now());
        // The session stops being flagged as the system session. The metadata's own system flag
        // still depends on getSystemPackingSessionId.
        packingSession.setSystem(false);

        // The cache key is oldSessionId, while the arrangement below is found by
        // packingSession.getId(). updateCache also stores the session under oldSessionId.
        sessions.put(oldSessionId, packingSession);

        // Update the arrangement with the final session data
        return arrangementsService.find(session, packingSession.getId())
                .chain(arrangement -> {

                    // The report name, end date and status classifications are updated in that
                    // order, each one waiting for the previous.
                    log.info("📝 Updating arrangement for session: {} with ID: {}", oldSessionName, oldSessionId);

                                // Add report name classification
                                return arrangement.addOrUpdateClassification(session, PackingSessionClassifications.ReportName.toString(), packingSession.getReportName(), system, identityToken).chain(result3 -> {
                                    // Add end date classification
                                    log.info("📝 Adding/updating PackingSessionEndDate classification: {}",
                                            packingSession.getEndDate().format(DateTimeFormatter.ISO_DATE_TIME));
                                    // The end date is written as ISO date-time text with its
                                    // offset, in the same form as the planning date, and
                                    // configureSessionDates reads it back.
                                    return arrangement.addOrUpdateClassification(session,
                                            PackingSessionClassifications.PackingSessionEndDate.toString(),
                                            packingSession.getEndDate().format(DateTimeFormatter.ISO_DATE_TIME),
                                            system, identityToken);
                                }).chain(result4 -> {
                                    // Add final status classification
                                    log.info("📝 Adding/updating PackingSessionStatus classification: {}", packingSession.getStatus());
                                    return arrangement.addOrUpdateClassification(session,
                                            PackingSessionClassifications.PackingSessionStatus.toString(),
                                            packingSession.getStatus().toString(),
                                            system, identityToken);
                                });
                })
                .chain(res ->
                        // Update the cache
                        updateCache(session, oldSessionId, packingSession, system, identityToken)
                ).chain(updatedSession -> {
                    // The shed is looked up on the farm by the session's packshed id. When no id
                    // is set, or the farm does not know it, there is no shed to announce the ended
                    // session to, and it is returned as persisted.
                    PackingShed<?> packingShed = null;
                    if(packingSession.getPackshedId()!= null)
                    {
                        packingShed = farm.getPackingShed(packingSession.getPackshedId());
                    }
                    if (packingShed == null)
                    {
                        return Uni.createFrom().item(packingSession);
                    }
                    // The metadata is written under the old session name. Because the end date is
                    // set, its derived status is finalized, and the shed list replaces the
                    // session's earlier entry unless the system id still names this session.
                    return createFarmPackingSessionMetaData(session,
                                                                                        farm,
                                                                                        packingShed,
                                                                                        oldSessionName,
                                                                                        packingSession)
                                                                    .replaceWith(packingSession);
                });
    }

    /**
     * Returns the cached session for the arrangement if there is one. Otherwise it builds the
     * session from the arrangement, fills in missing report name, end date and shed, loads its
     * state, and caches it under the arrangement's id.
     */
    @Override
    public Uni<PackingSession<?>> toPackingSessionRefresh(Mutiny.Session session,
                                                          String farmName,
                                                          Farm<?> farm,
                                                          String packShedName,
                                                          IArrangement<?, ?> arrangement,
                                                          ISystems<?, ?> system,
                                                          UUID... identityToken)
    {
        // The arrangement id is converted through its text, so that text must be a valid UUID or
        // this throws before any Uni is returned.
        UUID sessionId = java.util.UUID.fromString(arrangement.getId().toString());
        log.info("🔄 Refreshing packing session from arrangement: {} with session: {}", sessionId, session.hashCode());

        // First check if the session is in the cache
        PackingSession<?> refreshedSession = sessions.get(sessionId);
        // A cached session is returned as it is, without the defaults below being applied and
        // without its state being reloaded.
        if (refreshedSession != null)
        {
            log.info("✅ Found session in cache: {}", sessionId);
            return Uni.createFrom().item(refreshedSession);
        }

        // If not in cache, create a new session from the arrangement
        return this.createSessionFromArrangement(session, arrangement)
                .onItem().transform((ps) -> {
                    // Ensure required metadata from arrangement is available
                    try
                    {
                        if (ps.getReportName() == null)
                        {
                            // A session whose report name classification is missing gets the text
                            // "Session " followed by the arrangement id.
                            ps.setReportName("Session " + arrangement.getId());
                        }
                    } catch (Exception e)
                    {
                        log.warn("⚠️ Could not set report name: {}", e.getMessage());
                    }
                    // Ensure effective end date if missing
                    if (ps.getEndDate() == null && arrangement.getEffectiveToDate() != null)
                    {
                        // No end-of-time check is made here, so any effective-to date fills a
                        // missing end date.
                        ps.setEndDate(arrangement.getEffectiveToDate());
                    }
                    // If the packing shed can't be resolved, attempt to resolve it from the farm
                    PackingShed<?> shed = farm.getPackingShed(ps.getPackshedId());
                    // If the farm does not know the session's shed id, the farm's system packing
                    // shed is used instead when there is one. Otherwise the id is left as it was.
                    if (shed == null)
                    {
                        // Try to find the system packing shed for this farm
                        shed = farm.getSystemPackingShed();
                        if (shed != null)
                        {
                            ps.setPackshedId(shed.getId());
                        }
                    }
                    return ps;
                })
                // Now load the session state from resource items
                .chain((ps) -> loadSessionState(session, ps, system)
                        .invoke(loaded -> {
                            log.info("✅ Created new session from arrangement and cached: {}", sessionId);
                            // The session is cached only after its state has loaded, so a failed
                            // load leaves the cache unchanged for this id.
                            sessions.put(sessionId, loaded);
                        }));
    }

    /**
     * Persists a session and makes it the cached entry for sessionKey. The state bytes are written
     * to the item named by the state id, then each result map is written to the item linked under
     * its classification, and finally a data-fetch event is published. The caller gets back the
     * same object it passed in.
     */
    @Override
    public Uni<PackingSession<?>> updateCache(Mutiny.Session session, UUID sessionKey, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken)
    {
        log.trace("🔄 Updating cache for session: {} with session: {}", sessionKey, session.hashCode());

        // Ensure the session is in the cache
        sessions.put(sessionKey, packingSession);
        // The cache entry is replaced before anything is written, so a failed write still leaves
        // the new object cached. The writes run in the order state, scale, barcode, waste, and any
        // failure stops the later ones.
        return resourceItemService.updateResourceData(session,writeValueAsBytes(packingSession), packingSession.getStateId())
                .chain(ignored
                        -> arrangementsService.find(session, packingSession.getId())
                        .chain(arr ->
                        {
                            // The item is found in the same way loadSessionState finds it, and the
                            // fetched secondary's id is the resource that receives the bytes.
                            return arr.findResourceItem(session,
                                            PackingSessionClassifications.PackingSessionScaleResults.toString(),
                                            null,
                                            system,
                                            true,
                                            true,
                                            identityToken
                                    )
                                    .chain(ri -> session.fetch(ri.getSecondary()))
                                    .chain((resultsItem) -> {
                                        // A null map is written as an empty HashMap, so the next
                                        // load has a map to parse rather than nothing.
                                        byte[] scaleBytes = writeValueAsBytes(Optional.ofNullable(packingSession.getScaleResults()).orElseGet(HashMap::new));
                                        return resourceItemService.updateResourceData(session, scaleBytes, resultsItem.getId());
                                    })
                                    .replaceWith(arr);
                        })
                        .chain(arr ->
                        {
                            return arr.findResourceItem(session,
                                            PackingSessionClassifications.PackingSessionBarcodeResults.toString(),
                                            null,
                                            system,
                                            true,
                                            true,
                                            identityToken
                                    )
                                    .chain(ri -> session.fetch(ri.getSecondary()))
                                    .chain((resultsItem) -> {
                                        // Same handling as the scale results, using the
                                        // barcode-results classification.
                                        byte[] barcodeBytes = writeValueAsBytes(Optional.ofNullable(packingSession.getBarcodeResults()).orElseGet(HashMap::new));
                                        return resourceItemService.updateResourceData(session, barcodeBytes, resultsItem.getId());
                                    })
                                    .replaceWith(arr);
                        })
                        .chain(arr ->
                        {
                            return arr.findResourceItem(session,
                                            PackingSessionClassifications.PackingSessionWasteResults.toString(),
                                            null,
                                            system,
                                            true,
                                            true,
                                            identityToken
                                    )
                                    .chain(ri -> session.fetch(ri.getSecondary()))
                                    .chain((resultsItem) -> {
                                        // Same handling again for waste. A null waste map is
                                        // stored as empty, without the placeholder entry that
                                        // loadSessionState creates on a parse failure.
                                        byte[] wasteBytes = writeValueAsBytes(Optional.ofNullable(packingSession.getWasteResults()).orElseGet(HashMap::new));
                                        return resourceItemService.updateResourceData(session, wasteBytes, resultsItem.getId());
                                    })
                                    .replaceWith(arr);
                        })
                        )
                .invoke((arrangement) ->
                                                        {
                                                            // The invoke receives the arrangement from the last
                                                            // write step. Its id becomes the session id in the
                                                            // event, alongside the session's shed and farm ids.
                                                            this.packingSessionDataFetchPublisher.publish(new UWEServerMessage()
                                                                                                                  .setPackingSessionId(arrangement.getId())
                                                                                                                  .setPackshedId(packingSession.getPackshedId())
                                                                                                                  .setFarmId(packingSession.getFarmId()));
                                                        }
                                                                                    )
                .replaceWith(packingSession);
    }

    /**
     * Gunzips a byte array. Null or empty input gives an empty array. Input that is not gzip comes
     * back unchanged. Any other read error gives an empty array, which loadSessionState then
     * replaces with an empty JSON object, so the session keeps only its arrangement values.
     */
    private byte[] decompressData(byte[] compressedData)
    {
        if (compressedData == null || compressedData.length == 0)
        {
            return new byte[0];
        }

        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData); GZIPInputStream gis = new GZIPInputStream(bis))
        {

            // The output grows by a full copy on each read. For example, reads of 8192 and then
            // 100 bytes produce an 8192-byte array and then an 8292-byte one, and everything read
            // so far is copied each time.
            byte[] buffer = new byte[8192];
            byte[] output = new byte[0];
            int bytesRead;

            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it does not return 0.
            while ((bytesRead = gis.read(buffer)) > 0)
            {
                byte[] newOutput = new byte[output.length + bytesRead];
                System.arraycopy(output, 0, newOutput, 0, output.length);
                System.arraycopy(buffer, 0, newOutput, output.length, bytesRead);
                output = newOutput;
            }

            return output;
        } catch (java.util.zip.ZipException e)
        {
            // ZipException is expected when data isn't actually compressed
            // Return the original data which is likely already decompressed
            return compressedData;
        } catch (IOException e)
        {
            log.error("❌ Error decompressing data", e);
            return new byte[0];
        }
    }

    /**
     * Builds a PackingSession from an arrangement's classifications in a single pivot query. It
     * sets report name, status, dates, state id, farm id, packshed id and compressed flag, then
     * the farm itself when a farm id is present. Nothing is cached here; callers decide that.
     */
    private Uni<PackingSession<?>> createSessionFromArrangement(Mutiny.Session session, IArrangement<?, ?> arrangement)
    {
        log.trace("🔄 Creating session from arrangement: {}", arrangement.getId());

        // The session starts with only the arrangement's id. When the pivot returns no row, this
        // bare session is what the caller receives, with a null state id.
        PackingSession<?> packingSession = new PackingSession();
        packingSession.setId(UUID.fromString(arrangement.getId().toString()));
        
        // Retrieve Enterprise
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        // The enterprise, the GraderSystem system and its token are fetched in sequence. The token
        // serves as the identity for both the pivot query and the farm lookup.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(
                                                        systemToken -> {
                                                            // Get all classification values in one query
                                                            IArrangementQueryBuilder<?, ?> queryBuilder = arrangement.builder(session);
                                                            // The pivot returns classification values as
                                                            // columns. Column 1 is read as the report name, and
                                                            // columns from 2 onward follow the order of the
                                                            // names array: status 2, start date 3, planning date
                                                            // 4, end date 5, state 6, farm id 8, packshed id 9
                                                            // and compressed 10.
                                                            return queryBuilder
                                                                    .getClassificationsValuePivot(
                                                                            session,
                                                                            PackingSessionClassifications.ReportName.toString(),
                                                                            packingSession.getId().toString(),
                                                                            system,
                                                                            new UUID[]{systemToken},
                                                                            new String[] {
                                                                                    PackingSessionClassifications.PackingSessionStatus.toString(),
                                                                                    PackingSessionClassifications.PackingSessionStartDate.toString(),
                                                                                    PackingSessionClassifications.PackingSessionPlanningDate.toString(),
                                                                                    PackingSessionClassifications.PackingSessionEndDate.toString(),
                                                                                    PackingSessionClassifications.PackingSessionState.toString(),
                                                                                    PackingSessionClassifications.PackingSessionMeasurementStateId.toString(),
                                                                                    PackingSessionClassifications.PackingSessionFarmID.toString(),
                                                                                    PackingSessionClassifications.PackingSessionPackshedID.toString(),
                                                                                    PackingSessionClassifications.PackingSessionCompressed.toString()
                                                                            })
                                                                    .chain(rows ->
                                                                    {
                                                                        // Get the first row or return the bare session if no data
                                                                        Object[] row = rows.stream().findFirst().orElse(null);
                                                                        // Only the first row is read and any further rows
                                                                        // are ignored. With no row, the bare session is
                                                                        // returned, and getSessionFresh then fails for the
                                                                        // missing state id.
                                                                        if (row == null) {
                                                                            return Uni.createFrom().item(packingSession);
                                                                        }
                                                                        packingSession.setReportName(row[1].toString());
                                                                        // Set properties from the pivot row columns
                                                                        if (!Strings.isNullOrEmpty((String) row[2])) {
                                                                            // The stored text must be a PackingSessionStatus
                                                                            // constant name. Any other text makes valueOf throw
                                                                            // and fails the whole Uni, while an empty value
                                                                            // leaves the status unset.
                                                                            packingSession.setStatus(PackingSessionStatus.valueOf(row[2].toString()));
                                                                        } else {
                                                                            System.out.println("No Status");
                                                                        }

                                                                        // Any end date parsed here is replaced afterwards by
                                                                        // the arrangement's effective-to date, unless that
                                                                        // date equals the end-of-time marker when taken as a
                                                                        // local date-time.
                                                                        configureSessionDates(row, packingSession);

                                                                        try {
                                                                            // Text that is not a UUID is ignored and the field
                                                                            // stays null. For the state id, that later makes
                                                                            // getSessionFresh fail.
                                                                            packingSession.setStateId(UUID.fromString(row[6].toString()));
                                                                        } catch (IllegalArgumentException ignored) {}

                                                                        try {
                                                                            packingSession.setFarmId(UUID.fromString(row[8].toString()));
                                                                        } catch (IllegalArgumentException ignored) {}

                                                                        try {
                                                                            packingSession.setPackshedId(UUID.fromString(row[9].toString()));
                                                                        } catch (IllegalArgumentException ignored) {}

                                                                        // Set compressed, defaulting to true if it's not set
                                                                        try {
                                                                            // An empty compressed value defaults to true.
                                                                            // Sessions without the classification therefore have
                                                                            // their state passed through decompressData, which
                                                                            // returns non-gzip bytes unchanged.
                                                                            if (!Strings.isNullOrEmpty((String) row[10])) {
                                                                                packingSession.setCompressed(Boolean.parseBoolean(row[10].toString()));
                                                                            } else {
                                                                                // Default to true if not specified
                                                                                packingSession.setCompressed(true);
                                                                            }
                                                                        } catch (Throwable t) {
                                                                            log.fatal("Cannot determine compression status of session", t);
                                                                        }


                                                                        // Set the end date from the arrangement unless it is end of time
                                                                        if (!IQueryBuilderSCD.EndOfTime.equals(arrangement.getEffectiveToDate().toLocalDateTime()))
                                                                            packingSession.setEndDate(arrangement.getEffectiveToDate());

                                                                        packingSession.setId(packingSession.getId());
                                                                        // The farm is loaded only when a farm id was parsed,
                                                                        // and the lookup uses the system token as identity.
                                                                        if (packingSession.getFarmId() != null) {
                                                                            return farmService.getFarm(session, packingSession.getFarmId(), system, systemToken)
                                                                                    .onItem().invoke(packingSession::setFarm)
                                                                                    .replaceWith(packingSession);
                                                                        } else {
                                                                            return Uni.createFrom().item(packingSession);
                                                                        }
                                                                    });
                                                        }
                                                ))


                );
    }

    /**
     * Zone whose offset is attached to stored dates that carry no offset of their own.
     */
    ZoneId catZone = ZoneId.of("Africa/Harare");
    /**
     * Captured once, when the service object is created. Every offset-less date parsed later gets
     * the zone's offset at that instant, not the offset at the stored date.
     */
    LocalDateTime now = java.time.LocalDateTime.now();
    private void configureSessionDates(Object[] row, PackingSession<?> session)
    {
        // Each of the start, planning and end dates is first parsed as an OffsetDateTime. Text
        // without an offset fails that parse and is read as a LocalDateTime with the zone offset
        // attached. An empty value leaves the field unset, and text that fails both parses throws
        // DateTimeParseException out of the pivot mapper, which fails the load.
        if (!Strings.isNullOrEmpty(row[3].toString()))
        {
            try
            {
                session.setStartDate(OffsetDateTime.parse(row[3].toString()));
            } catch (DateTimeParseException dtpe)
            {
                session.setStartDate(LocalDateTime.parse(row[3].toString()).atOffset(catZone.getRules().getOffset(now)));
            }
        }
        if (!Strings.isNullOrEmpty(row[4].toString()))
        {
            try
            {
                session.setPlanningDate(OffsetDateTime.parse(row[4].toString()));
            } catch (DateTimeParseException dtpe)
            {
                session.setPlanningDate(LocalDateTime.parse(row[4].toString()).atOffset(catZone.getRules().getOffset(now)));
            }
        }
        if (!Strings.isNullOrEmpty(row[5].toString()))
        {
            try
            {
                session.setEndDate(OffsetDateTime.parse(row[5].toString()));
            } catch (DateTimeParseException dtpe)
            {
                session.setEndDate(LocalDateTime.parse(row[5].toString()).atOffset(catZone.getRules().getOffset(now)));
            }
        }
    }
}
