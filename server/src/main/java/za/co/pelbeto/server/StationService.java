/*
 * Persists packing-line stations as arrangements and rebuilds them from storage, using the
 * injected arrangement, resource-item and packing-session services. createStation,
 * createStationSync and the CreateStationEvent handler all pass through createStationArrangement.
 * That method writes one arrangement that carries the station's scalar settings as
 * classifications. It links that arrangement as a child of its packing-session arrangement and
 * stores scale, barcode and waste results as serialised resource items. updateStation rewrites
 * those same classifications and payloads in place, and the two toStation overloads read them back
 * into a fresh Station, with each storage step chained so the shared Mutiny.Session runs one
 * operation at a time.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Guice keeps one shared instance, so the injected services are the only state kept between calls.
 * Per-call data travels in the parameters and the Station objects, and several methods change
 * those Station objects in place, for example by resetting their id.
 */
@Singleton
@Log4j2
public class StationService implements IStationService<StationService>, IUWESystem {

    /**
     * Creates the three result resource items when a station is created and overwrites their bytes
     * when it is updated.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;
    /**
     * Creates, finds and links the station arrangements, and finds the packing-session arrangement
     * that each station is attached under as a child.
     */
    @Inject
    private IArrangementsService<?> arrangementService;
    /**
     * Used by findGraderSessionWithOnlyGraderNumber to load the PackingSession that it passes on
     * to toStation.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Payload carried by the CreateStationEvent.
     */
    public static class StationCreatePayload {
        /**
         * These public mutable fields are filled by the sender. handleCreateStation reads farm,
         * packshedName, station, line, packingSession, stationId, system and identityToken;
         * farmName and stationNumber are carried but not read there.
         */
        public String farmName;
        public Farm<?> farm;
        public String packshedName;
        public SessionLine line;
        public Integer stationNumber;
        /**
         * Its getters supply the grader number, station number, running totals and result maps
         * that createStationArrangement writes.
         */
        public Station<?> station;
        /**
         * Supplies the session id under which the station is linked and the bonus structure whose
         * values are copied onto the station, so it must not be null.
         */
        public PackingSession<?> packingSession;
        public ISystems<?, ?> system;
        public UUID[] identityToken;
        /**
         * Used directly as the arrangement key. Unlike createStation, the handler does not fall
         * back to the station's own id or to a random one.
         */
        public UUID stationId;
    }

    // ==================== GROUP RETRIEVAL ====================
    @Override
    public Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station,
                                                      ISystems<?, ?> system, UUID... identityToken) {
        // Delegates with a null rules type, so both overloads give the same result.
        return getAllGroups(session, farm, station, null, system, identityToken);
    }

    @Override
    public Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station,
                                                        String rulesType, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔍 Getting all groups for station: {}", station.getId());

        // The supplier runs when the Uni is subscribed, not when getAllGroups is called, so the
        // station is read at that later moment.
        return Uni.createFrom().item(() -> {
            // The set always holds exactly the station's single pack instruction group, and
            // session, farm, rulesType and system are not consulted. Set.of rejects a null
            // element, so a station with no group yields a Uni that fails with a
            // NullPointerException.
            Set<PackInstructionGroup> groups = Set.of(station.getPackInstructionGroup());
            log.info("✅ Retrieved {} groups for station: {}", groups.size(), station.getId());
            return groups;
        });
    }

    // ==================== STATION CREATION ====================
    @Override
	public Uni<Station<?>> createStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                        SessionLine line, Integer stationNumber, Station<?> station,
                                        PackingSession<?> packingSession, Map<String, Future> futures,
                                        ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔧 Creating station: {} for line: {}", stationNumber, line.getId());

        // Resolve grader safely; allow creation even if not found to avoid null NPE
        PackingShed<? extends PackingShed<?>> packshed = farm.getPackShed(packshedName);
        // The grader is looked up by the station's own grader number, not by the stationNumber
        // argument. A missing packshed or grader leaves grader null, and the arrangement value
        // then falls back to the station number.
        Grader grader = packshed != null ? packshed.getGrader((int) station.getGraderNumber()) : null;
        if (grader == null) {
            log.warn("⚠️ Grader not found for stationNumber {} in packshed {} — proceeding without grader linkage",
                    station.getGraderNumber(), packshedName);
        }

        // Validate station number (allow creation even if there is no grader)
        if (stationNumber == 0) {
            // Only zero is rejected here. The exception is thrown directly rather than returned as
            // a failed Uni, so the caller sees it before any persistence begins.
            throw new UnsupportedOperationException("Invalid Station Number. Range is 1 - 254");
        }

        // Pre-generate UUID before the chain
        UUID key = station.getId() != null ? station.getId() : UUID.randomUUID();
        // Writing the key back keeps the Station's id equal to the arrangement id, which
        // updateStation and toStation later use to find the arrangement. A station that arrives
        // without an id gets a random UUID here and keeps it unless the first create fails.
        station.setId(key);

		// Emits the same Station instance once it has been persisted; the trace only logs its id.
		return createStationArrangement(session, line, grader, station, packingSession, key, system, identityToken)
                .onItem().invoke(created -> log.trace("✅ Station persisted during createStation call: {}", created != null ? created.getId() : null));
    }

    /**
     * This is the shared write path for every creation route. It creates the arrangement, adds the
     * classifications one after another and links the station under its session. It then stores
     * the three result payloads and finally emits the station it was given. Line, station and
     * packingSession with its bonus structure must all be non-null, while grader may be null.
     */
    private Uni<Station<?>> createStationArrangement(Mutiny.Session session, SessionLine line,
                                                     Grader grader, Station<?> station,
                                                     PackingSession<?> packingSession,
                                                     UUID stationId,
                                                     ISystems<?, ?> system, UUID... identityToken) {
        // The arrangement value joins the line id to the grader number, or to the station number
        // when no grader was resolved. For example, line id 7 with grader 3 gives "7_3", and line
        // id 7 with no grader and station 12 gives "7_12".
        return arrangementService
                .create(session,
                        GraderArrangementTypes.PackingSessionGrader.toString(),
                        stationId,
                        PackingSessionClassifications.PackingSessionStationClassifications.toString(),
                        String.valueOf(line.getId()) + "_" + (grader != null ? grader.getGraderNumber() : station.getStationNumber()),
                        system, identityToken)
                .onFailure().recoverWithUni(err -> {
                    // On any failure of the first create, the station gets a new random id and
                    // creation is retried once with it; a second failure propagates. Because the
                    // id is reset on the shared Station, the resource items are named with the new
                    // id, and callers see the new id instead of the stationId argument.
                    station.setId(UUID.randomUUID());
                    return arrangementService.create(
                            session,
                            GraderArrangementTypes.PackingSessionGrader.toString(),
                            station.getId(),
                            PackingSessionClassifications.PackingSessionStationClassifications.toString(),
                            String.valueOf(line.getId()) + "_" + (grader != null ? grader.getGraderNumber() : station.getStationNumber()),
                            system,
                            identityToken
                    );
                })
                .chain(arrangement -> {
                    // Each classification is added only after the previous one completes, through
                    // chain, so the session never has two writes in flight. The created date is
                    // stored as ISO_DATE_TIME text that includes its offset, which toStation
                    // parses back. Running totals are stored as JSON text from writeValueAsString.
                    // The current bonus-structure values are written as text onto this station's
                    // own arrangement.
                    return arrangement
                        .addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionStationCreatedDate.toString(),
                            OffsetDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken)
                        // add station number classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.StationNumber.toString(),
                            "" + station.getStationNumber(), system, identityToken))
                        // add station grader number classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.StationGraderNumber.toString(),
                            "" + station.getGraderNumber(), system, identityToken))
                        // add running totals classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.StationRunningTotals.toString(),
                            writeValueAsString(station.getGraderIndexRunningTotals()), system, identityToken))
                        // add station target classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionStationTarget.toString(),
                            "" + station.getStationTargetKg(packingSession), system, identityToken))
                        // add pay per instruction unit classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionStationPayPerInstruction.toString(),
                            String.valueOf(packingSession.getBonusStructure()
                                    .isPayPerInstructionUnit()), system, identityToken))
                        // add target reach EKW kg classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionStationTargetReachEKWKg.toString(),
                            String.valueOf(packingSession.getBonusStructure()
                                    .getTargetReachEKW()), system, identityToken))
                        // add number of units of target reach EKW classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW.toString(),
                            String.valueOf(packingSession.getBonusStructure()
                                    .getNumberOfUnitsOfTargetReachEKW()), system, identityToken))
                        // add number of cents after target reached classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionStationNumberOfCentsAfterTargetReached.toString(),
                            String.valueOf(packingSession.getBonusStructure()
                                    .getPayTheStaffMemberCentsPerEKWThereafter()), system, identityToken))
                        // add packing session classification
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.PackingSessionClassifications.toString(),
                            packingSession.getId().toString(), system, identityToken))
                        .chain(() -> arrangement.addOrReuseClassification(session,
                            PackingSessionClassifications.StationLineName.toString(), line.getName(), system, identityToken))
                        // link the station under its session, where findGraderSessionWithOnlyGraderNumber looks
                        .chain(() -> arrangementService.find(session, packingSession.getId())
                            .chain(sessionArrangement -> sessionArrangement.addChild(session, arrangement,
                                GraderClassifications.Grader.toString(), "" + station.getStationNumber(), system, identityToken)))
                        // add station scale results resource item
                        .chain(() -> {
                            // Each result map gets its own resource item with a fresh random id.
                            // The item is named by the station id string, so after a retried
                            // create it carries the retried id. It is then linked under
                            // StationScaleResults, the name that updateStation and toStation
                            // search for.
                            UUID scaleId = UUID.randomUUID();
                            byte[] scaleData = writeValueAsBytes(station.getScaleResults());
                            return resourceItemService.create(session,
                                        PackingSessionClassifications.StationScaleResults.toString(),
                                        scaleId,
                                        station.getId().toString(),
                                        scaleData,
                                        system, identityToken)
                                    .chain(riScale -> arrangement.addOrReuseResourceItem(session,
                                        PackingSessionClassifications.StationScaleResults.toString(),
                                        riScale, null, system, identityToken));
                        })
                        // add station barcode results resource item
                        .chain(() -> {
                            // Same pattern as the scale results, with the item linked under
                            // StationBarcodeResults.
                            UUID barcodeId = UUID.randomUUID();
                            byte[] barcodeData = writeValueAsBytes(station.getBarcodeResults());
                            return resourceItemService.create(session,
                                        PackingSessionClassifications.StationBarcodeResults.toString(),
                                        barcodeId,
                                        station.getId().toString(),
                                        barcodeData,
                                        system, identityToken)
                                    .chain(riBarcode -> arrangement.addOrReuseResourceItem(session,
                                        PackingSessionClassifications.StationBarcodeResults.toString(),
                                        riBarcode, null, system, identityToken));
                        })
                        // add station waste results resource item
                        .chain(() -> {
                            // Same pattern again, for the waste results under StationWasteResults.
                            // The replaceWith that follows makes the chain emit the Station
                            // instead of the last link result.
                            UUID wasteId = UUID.randomUUID();
                            byte[] wasteData = writeValueAsBytes(station.getWasteResults());

                            return resourceItemService.create(session,
                                        PackingSessionClassifications.StationWasteResults.toString(),
                                        wasteId,
                                        station.getId().toString(),
                                        wasteData,
                                        system, identityToken)
                                    .chain(riWaste -> arrangement.addOrReuseResourceItem(session,
                                        PackingSessionClassifications.StationWasteResults.toString(),
                                        riWaste, null, system, identityToken));
                        })
                        .replaceWith(station);
                });
    }

    /**
     * Event-bus entry point bound to the CreateStationEvent name. It opens its own transaction
     * instead of taking a session from the caller and resolves the grader without failing on
     * errors. It then replies to the sender with the created station, or fails the message.
     */
    @VertxEventDefinition(value = "CreateStationEvent")
    public Uni<Void> handleCreateStation(Message<StationCreatePayload> message) {
        log.debug("🔔 CreateStationEvent received");
        // The session factory is fetched from the injector at call time. withTransaction commits
        // when the inner Uni succeeds and rolls back when it fails, so a station that was only
        // partly written is not kept.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            StationCreatePayload p = message.body();
            Grader grader = null;
            // Errors from the grader lookup are logged and swallowed. Grader then stays null, so
            // the arrangement value falls back to the station number, as it does in createStation.
            try {
                PackingShed<? extends PackingShed<?>> packshed = (p.farm != null)
                        ? p.farm.getPackShed(p.packshedName)
                        : null;
                // A missing farm, packshed or station leaves grader null without raising an error.
                if (packshed != null && p.station != null) {
                    grader = packshed.getGrader(p.station.getGraderNumber());
                }
            } catch (Exception e) {
                log.warn("⚠️ Could not resolve grader for CreateStationEvent: {}", e.getMessage());
            }
            // The payload's stationId is used as the arrangement key exactly as given.
            return createStationArrangement(session, p.line, grader, p.station, p.packingSession, p.stationId, p.system, p.identityToken);
        })
            .onItem().invoke(created -> {
                log.info("✅ Station created via event: {}", created != null ? created.getId() : null);
                // Replies only after the transaction has completed, and the reply carries the
                // Station instance itself.
                message.reply(created);
            })
            .onFailure().invoke(err -> {
                log.error("❌ Failed to create station via event", err);
                // Fails the message with code 500 and the error text so the sender can tell
                // failure from success. The returned Uni still fails too, because invoke does not
                // recover the error.
                message.fail(500, "CreateStationEvent - " + err.getMessage());
            })
            .replaceWithVoid();
    }

    // ==================== STATION UPDATE ====================
    @Override
    public Uni<Station<?>> updateStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                        SessionLine line, Integer stationNumber, PackingSession<?> packingSession,
                                        Grader grader, Station<?> station, ISystems<?, ?> system, UUID... identityToken) {
        // The line may be null here because it only appears in this log. Farm, line and grader
        // take no part in the update itself.
        log.debug("🔄 Updating station: {} for line: {}", stationNumber, line != null ? line.getId() : "null");

        // Looks up the arrangement by the station's id, so the Station must carry the id it was
        // given at creation. Each call step runs its update and then passes the same arrangement
        // on, which keeps the steps sequential on the session.
        return arrangementService.find(session, station.getId())
                // Update station running totals
                .call(arrangement -> arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.StationRunningTotals.toString(),
                        null, writeValueAsString(station.getGraderIndexRunningTotals()), system, identityToken))
                // Update station running counts
                .call(arrangement -> arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.StationRunningCounts.toString(),
                        null, writeValueAsString(station.getGraderIndexRunningCounts()), system, identityToken))
                // Update station statistics cleared flag
               .call(arrangement -> {
                    // StationRunningCounts, StationStatisticsCleared and StationPackingGroupId are
                    // written only by updates, never at creation. This is why toStation treats
                    // them as optional.
                    return arrangement.addOrUpdateClassification(session,
                            PackingSessionClassifications.StationStatisticsCleared.toString(),
                            null, "" + station.isCleared(), system, identityToken);
                })
                .chain(arrangement -> {
                    // A null group id is stored as an empty string, which toStation reads back as
                    // no group because it skips empty values. Otherwise the UUID's text form is
                    // stored. Both branches end in replaceWith, so the next step still receives
                    // the arrangement.
                    if (station.getPackInstructionGroupID() == null)
                        // clear packing group ID
                        return arrangement.addOrUpdateClassification(session,
                                PackingSessionClassifications.StationPackingGroupId.toString(),
                                null, "" , system, identityToken).replaceWith(arrangement);
                     else
                    // update packing group ID
                    return arrangement.addOrUpdateClassification(session,
                            PackingSessionClassifications.StationPackingGroupId.toString(),
                            null, "" + String.valueOf(station.getPackInstructionGroupID()), system, identityToken) .replaceWith(arrangement);
                })
                // Update station target
                .call(arrangement -> {
                    // The target is recomputed from the packing session on every update, so
                    // changes to the session's settings reach the station's stored target.
                    return arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.PackingSessionStationTarget.toString(),
                        null, "" + station.getStationTargetKg(packingSession), system, identityToken);
                })
                // Update pay per instruction unit
                .call(arrangement -> {
                    // The bonus-structure values are written again here so the station's stored
                    // copies follow the session's current bonus structure.
                    return arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.PackingSessionStationPayPerInstruction.toString(),
                        null, "" + packingSession.getBonusStructure().isPayPerInstructionUnit(), system, identityToken);
                })
                // Update target reach EKW kg
                .call(arrangement -> {
                    return arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.PackingSessionStationTargetReachEKWKg.toString(),
                        null, "" + packingSession.getBonusStructure().getTargetReachEKW(), system, identityToken);
                })
                // Update number of units of target reach EKW
                .call(arrangement -> {
                    return arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW.toString(),
                        null, "" + packingSession.getBonusStructure().getNumberOfUnitsOfTargetReachEKW(), system, identityToken);
                })
                // Update number of cents after target reached
                .call(arrangement -> {
                    return arrangement.addOrUpdateClassification(session,
                        PackingSessionClassifications.PackingSessionStationNumberOfCentsAfterTargetReached.toString(),
                        null, "" + packingSession.getBonusStructure().getPayTheStaffMemberCentsPerEKWThereafter(), system, identityToken);
                })
                // Update scale results resource item
                .chain(arrangement -> {
                    // Finds the resource item linked under StationScaleResults at creation and
                    // overwrites its bytes with the current scale results. The secondary side of
                    // the relationship is the resource item. That relationship must exist, because
                    // getSecondary is called on it directly.
                    return arrangement.findResourceItem(session,
                        PackingSessionClassifications.StationScaleResults.toString(),
                            null, system, true, true, identityToken)
                        .chain(resourceItemRelationship -> {
                            IResourceItem<?, ?> riScale = resourceItemRelationship.getSecondary();
                            byte[] data = writeValueAsBytes(station.getScaleResults());
                            return resourceItemService.updateResourceData(session, data, riScale.getId())
                                .replaceWith(arrangement);
                        });
                })
                // Update barcode results resource item
                .chain(arrangement -> {
                    // Same in-place overwrite, for the barcode results item.
                    return arrangement.findResourceItem(session,
                        PackingSessionClassifications.StationBarcodeResults.toString(),
                            null, system, true, true, identityToken)
                        .chain(resourceItemRelationship -> {
                            IResourceItem<?, ?> riBarcode = resourceItemRelationship.getSecondary();
                            byte[] data = writeValueAsBytes(station.getBarcodeResults());
                            return resourceItemService.updateResourceData(session, data, riBarcode.getId())
                                .replaceWith(arrangement);
                        });
                })
                // Update waste results resource item
                .chain(arrangement -> {
                    // Same in-place overwrite for the waste results item. This is the last step
                    // that touches storage before the station itself is emitted.
                    return arrangement.findResourceItem(session,
                        PackingSessionClassifications.StationWasteResults.toString(),
                            null, system, true, true, identityToken)
                        .chain(resourceItemRelationship -> {
                            IResourceItem<?, ?> riWaste = resourceItemRelationship.getSecondary();
                            byte[] data = writeValueAsBytes(station.getWasteResults());
                            return resourceItemService.updateResourceData(session, data, riWaste.getId())
                                .replaceWith(arrangement);
                        });
                })
                // Return the updated station
                .map(arrangement -> station);
    }

    // ==================== STATION FINDING ====================
    @Override
    public Uni<Station<?>> findStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                        SessionLine line, Integer stationNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔍 Finding station: {} for line: {}", stationNumber, line.getId());

        // Deferred, so the map lookup and the context fetch run at subscription time, and an
        // exception from them becomes a failed Uni. The station comes from the line's in-memory
        // map keyed by station number. The packing session is whatever PackingSession the injector
        // provides, not one loaded by id, and the grader argument is not passed on.
        return Uni.createFrom().deferred(() -> {
            Station<?> station = line.getStationsMap().get(stationNumber);
            var packingSession = IGuiceContext.get(PackingSession.class);
            return toStation(session, farmName, farm, packshedName, packingSession, line, stationNumber, station, system, identityToken)
                .onItem().invoke(result -> {
                    // A null result means either the station's arrangement or its classification
                    // values were not found.
                    if (result != null) {
                        log.info("✅ Found station {} for line: {}", stationNumber, line.getId());
                    } else {
                        log.warn("⚠️ Station {} not found for line: {}", stationNumber, line.getId());
                    }
                })
                .onFailure().invoke(error -> log.error("❌ Error finding station {} for line: {}", stationNumber, line.getId(), error));
        });
    }

    /**
     * Finds a station through its packing session rather than through a line. The station must
     * have been linked as a child of the session arrangement under the Grader classification, with
     * its station number as the value, which createStationArrangement does.
     */
    @Override
    public Uni<Station<?>> findGraderSessionWithOnlyGraderNumber(Mutiny.Session session, String farmName, Farm<?> farm,
                                                                 String packshedName, UUID packingSessionId, Integer stationNumber,
                                                                 ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔍 Finding station with grader number: {}", stationNumber);

        return Uni.createFrom().deferred(() -> {
            // The session arrangement is found by packingSessionId, and then its children are
            // matched on classification Grader and a value equal to the station number. For
            // example, station 4 matches the value "4".
            return arrangementService.find(session, packingSessionId)
                .chain(arrangement ->
                    arrangement.findChildren(session,
                        GraderClassifications.Grader.toString(),
                        ""+stationNumber,
                        system,identityToken)
                    .map(children -> children.stream().findFirst().orElseThrow())
                    .chain(graderArrangement -> {
                        // When no child matches, orElseThrow has already failed the chain with
                        // NoSuchElementException, so this step runs only when there is a match.
                        // The new Station carries only the id of the child arrangement, and
                        // toStation fills in the rest from storage.
                        Station<?> station = new Station<>();
                        station.setId(graderArrangement.getSecondary().getId());
                        // The packing session is loaded by its id. toStation is called with a null
                        // line, which the arrangement-based overload does not read.
                        return packingSessionService.getSession(session, packingSessionId)
                            .chain(packingSession -> toStation(
                                session, farmName, farm, packshedName,
                                packingSession, null, stationNumber, station,system, identityToken));
                    })

                )
                .onItem().invoke(result -> log.info("✅ Found station with grader number: {}", stationNumber))
                .onFailure().invoke(error -> log.error("❌ Error finding station with grader number: {}", stationNumber, error));
        });
    }

    /**
     * Turns a Station that only needs a usable id into a fully loaded one. It resolves a grader by
     * stationNumber from the named packshed, fetches the station's arrangement through getDb and
     * hands that arrangement to the arrangement-based overload.
     */
    @Override
    public Uni<Station<?>> toStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                    PackingSession packingSession, SessionLine line, Integer stationNumber,
                                    Station<?> stationWithArrangement, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔄 Converting to station object for station number: {}", stationNumber);

        // Deferred, so the packshed and grader lookups happen at subscription, and an exception
        // from them becomes a failed Uni rather than a thrown one.
        return Uni.createFrom().deferred(() -> {
            var sessionService = IGuiceContext.get(IPackingSessionService.class);
            var packShed = farm.getPackShed(packshedName);
            // Farm and packshed must both resolve, because getPackShed and getGrader are called on
            // their results directly.
            var grader = packShed.getGrader(stationNumber);
            return stationWithArrangement.getDb(session)
                .chain(arrangement -> {
                    // A station with no stored arrangement yields a null item instead of a
                    // failure.
                    if (arrangement == null) {
                        log.warn("⚠️ No arrangement found for station number: {}", stationNumber);
                        return Uni.createFrom().nullItem();
                    }
                    return toStation(session, farm, packshedName, packingSession, line, grader, arrangement, system, identityToken);
                })
                .onItem().invoke(result -> {
                    if (result != null) {
                        log.info("✅ Converted to station object for station number: {}", stationNumber);
                    }
                })
                .onFailure().invoke(error ->
                    log.error("❌ Error converting to station object for station number: {}", stationNumber, error));
        });
    }

    /**
     * Rebuilds a Station from its arrangement. A single pivot query fetches the listed
     * classification values as one row, and the scalar fields are parsed from that row. The three
     * result resource items are then read and deserialised one after another.
     */
    @Override
    public Uni<Station<?>> toStation(Mutiny.Session session, Farm<?> farm, String packshedName,
                                    PackingSession packingSession, SessionLine line, Grader grader,
                                    IArrangement<?, ?> arrangement, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔄 Converting arrangement to station object for arrangement: {}", arrangement.getId());

        return Uni.createFrom().deferred(() -> {
            // The pivot is requested with the PackingSessionClassifications name and the
            // arrangement's id as its value, followed by the thirteen classification names whose
            // values are read from the row.
            return arrangement.builder(session)
                .getClassificationsValuePivot(session,
                    PackingSessionClassifications.PackingSessionClassifications.toString(), arrangement.getId().toString(),
                    system, identityToken,
                    PackingSessionClassifications.PackingSessionStationStatus.toString(),
                    PackingSessionClassifications.PackingSessionStationCreatedDate.toString(),
                    PackingSessionClassifications.PackingSessionStationTarget.toString(),
                    PackingSessionClassifications.PackingSessionStationPayPerInstruction.toString(),
                    PackingSessionClassifications.PackingSessionStationTargetReachEKWKg.toString(),
                    PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW.toString(),
                    PackingSessionClassifications.StationRunningTotals.toString(),
                    PackingSessionClassifications.StationRunningCounts.toString(),
                    PackingSessionClassifications.StationStatisticsCleared.toString(),
                    PackingSessionClassifications.StationPackingGroupId.toString(),
                    PackingSessionClassifications.StationLineName.toString(),
                    PackingSessionClassifications.StationNumber.toString(),
                    PackingSessionClassifications.StationGraderNumber.toString()
                    )
                .chain(values -> {
                    // No row at all gives a null item, the same outcome as a missing arrangement.
                    if (values == null || values.isEmpty()) {
                        log.warn("⚠️ No classification values found for arrangement: {}", arrangement.getId());
                        return Uni.createFrom().nullItem();
                    }

                    Station<?> station = new Station<>();
                    station.setId(arrangement.getId());

                    // Extract and set station data based on column values
                    Object[] row = values.get(0);
                    // The created date was written as ISO_DATE_TIME text with an offset. Parsing
                    // it as OffsetDateTime and converting it to LocalDateTime keeps the wall-clock
                    // time and drops the offset.
                    if (row[3] != null && !Strings.isNullOrEmpty(row[3].toString()))
                        station.setCreatedDate(OffsetDateTime.parse(row[3].toString()).toLocalDateTime());
                    
                    // Running totals are JSON text of a number array. A malformed value is logged
                    // and left unset rather than failing the whole load.
                    String row8 = (row[8] != null) ? row[8].toString():null;
                    if (!Strings.isNullOrEmpty(row8)) {
                        try {
                            station.setGraderIndexRunningTotals(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                    .readValue(row8, new TypeReference<Double[]>() {}));
                        } catch (JsonProcessingException e) {
                            log.error("❌ Cannot read the running totals for the station", e);
                        }
                    }
                    
                    // Running counts exist only after an update, so a missing or empty value
                    // leaves this field unset.
                    String row9 = (row[9] != null) ? row[9].toString():null;
                    if (!Strings.isNullOrEmpty(row9)) {
                        try {
                            station.setGraderIndexRunningCounts(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                    .readValue(row9, new TypeReference<Integer[]>() {}));
                        } catch (JsonProcessingException e) {
                            log.error("❌ Cannot read the running counts for the station", e);
                        }
                    }

                    // Boolean.parseBoolean returns true only for the text true, ignoring case, so
                    // any other non-empty text sets false.
                    String row10 = (row[10] != null) ? row[10].toString():null;
                    if (!Strings.isNullOrEmpty(row10)) {
                        station.setCleared(Boolean.parseBoolean(row10));
                    }

                    // An empty string, which updateStation stores when there is no group, leaves
                    // the group id unset. Text that is not a UUID makes UUID.fromString throw,
                    // which fails the Uni.
                    String row11 = (row[11] != null) ? row[11].toString():null;
                    if (!Strings.isNullOrEmpty(row11)) {
                        station.setPackInstructionGroupID(UUID.fromString(row11));
                    }

                    String row12 = (row[12] != null) ? row[12].toString():null;
                    if (!Strings.isNullOrEmpty(row12)) {
                        station.setLineName(row12);
                    }
                    // Station and grader numbers have no empty check. A missing or non-numeric
                    // cell makes this line throw and fails the conversion.
                    station.setStationNumber(Integer.valueOf(row[13].toString()));
                    station.setGraderNumber(Integer.valueOf(row[14].toString()));

                    // Load resource data for scale, barcode, and waste results
                    return arrangement.findResourceItem(session,
                            PackingSessionClassifications.StationScaleResults.toString(),
                                null, system, true, true, identityToken)
                        .chain(scaleRelationship -> {
                            // The three result maps are read in turn from the resource items
                            // linked at creation, and each of those relationships must exist. Null
                            // or empty bytes leave a map unset, and unreadable bytes are only
                            // logged. A station can therefore come back with only some of its
                            // results filled.
                            IResourceItem<?, ?> riScale = scaleRelationship.getSecondary();
                            return riScale.getData(session)
                                .map(scaleData -> {
                                    try {
                                        // Scale results decode into a map from UUID to
                                        // ScaleTotalsType, the same shape that
                                        // createStationArrangement and updateStation serialise.
                                        if (scaleData != null && scaleData.length > 0)
                                            station.setScaleResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                .readValue(scaleData, new TypeReference<Map<UUID, ScaleTotalsType>>() {}));
                                    } catch (IOException e) {
                                        log.error("❌ Unable to read scale results data", e);
                                    }
                                    return station;
                                });
                        })
                        .chain(s -> {
                            return arrangement.findResourceItem(session,
                                    PackingSessionClassifications.StationBarcodeResults.toString(),
                                        null, system, true, true, identityToken)
                                .chain(barcodeRelationship -> {
                                    IResourceItem<?, ?> riBarcode = barcodeRelationship.getSecondary();
                                    return riBarcode.getData(session)
                                        .map(barcodeData -> {
                                            try {
                                                // Barcode results decode in the same way, into a map
                                                // from UUID to BarcodeTotalsType.
                                                if (barcodeData != null && barcodeData.length > 0)
                                                    station.setBarcodeResults(
                                                        IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                        .readValue(barcodeData, new TypeReference<Map<UUID, BarcodeTotalsType>>() {}));
                                            } catch (IOException e) {
                                                log.error("❌ Unable to read barcode results data", e);
                                            }
                                            return station;
                                        });
                                });
                        })
                        .chain(s -> {
                            return arrangement.findResourceItem(session,
                                    PackingSessionClassifications.StationWasteResults.toString(),
                                        null, system, true, true, identityToken)
                                .chain(wasteRelationship -> {
                                    IResourceItem<?, ?> riWaste = wasteRelationship.getSecondary();
                                    return riWaste.getData(session)
                                        .map(wasteData -> {
                                            try {
                                                // Waste results decode into a map from UUID to
                                                // WasteTotalsType.
                                                if (wasteData != null && wasteData.length > 0)
                                                    station.setWasteResults(
                                                            IGuiceContext.get(
                                                                    ObjectBinderKeys.DefaultObjectMapper
                                                            ).readValue(wasteData, new TypeReference<Map<UUID, WasteTotalsType>>() {})
                                                    );
                                            } catch (IOException e) {
                                                log.error("❌ Unable to read waste results data", e);
                                            }
                                            return station;
                                        });
                                });
                        })
                        .map(s -> {
                            // Set grader reference
                            station.setGrader(grader);
                            // The grader attached just above comes from the caller unchanged and
                            // may be null; it is not derived from the stored grader number.
                            return station;
                        });
                })
                .onItem().invoke(result -> {
                    if (result != null) {
                        log.info("✅ Successfully converted arrangement to station object: {}", arrangement.getId());
                    }
                })
                .onFailure().invoke(error ->
                    log.error("❌ Error converting arrangement to station object: {}", arrangement.getId(), error));
        });
    }

    // ==================== HELPER METHODS ====================
    
    public Uni<Station<?>> createStationSync(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
                                        SessionLine line, Integer stationNumber, Station<?> station,
                                        PackingSession<?> packingSession,
                                        ISystems<?, ?> system, UUID... identityToken) {
        // Uses the same grader resolution and id assignment as createStation, but skips the zero
        // station-number check and takes no futures map. It still returns a Uni, and subscribing
        // to that Uni drives the persistence chain.
        log.debug("🔧 [sync] Creating station: {} for line: {}", stationNumber, line.getId());
        PackingShed<? extends PackingShed<?>> packshed = farm.getPackShed(packshedName);
        Grader grader = packshed != null ? packshed.getGrader((int) station.getGraderNumber()) : null;
        if (grader == null) {
            log.warn("⚠️ [sync] Grader not found for stationNumber {} in packshed {} — proceeding without grader linkage",
                    station.getGraderNumber(), packshedName);
        }
        // An existing id is kept so the caller can choose the arrangement key; otherwise a random
        // UUID is assigned and written back to the station.
        UUID key = station.getId() != null ? station.getId() : UUID.randomUUID();
        station.setId(key);
        return createStationArrangement(session, line, grader, station, packingSession, key, system, identityToken);
    }
}
