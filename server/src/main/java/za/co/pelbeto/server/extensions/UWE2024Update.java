/*
 * Picks out the system farm, packing shed and packing session, then sets the device state of the
 * system packing shed to offline, as an ordered system update. update resolves the GraderSystem
 * system and its identity token and walks every farm in sequence. A farm becomes the system farm
 * when it is the only farm, and farms that are not system farms are skipped. For a system farm,
 * each packing shed is visited in turn, a lone shed is flagged as the system shed, and each shed's
 * session metadata is reconciled so that only the current session can keep its system flag.
 * Finally the system packing shed's servers, enabled graders and scanners are set offline and the
 * farm is saved, and any failure is logged and ends the run.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

@SortedUpdate(sortOrder = 725, taskCount = 5, force = false)
@Log4j2
public class UWE2024Update implements ISystemUpdate, IUWESystem
{

    /**
     * Reads the current session and the full session list for a packing shed, and saves the
     * reconciled list.
     */
    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    /**
     * The returned Uni gives true on completion. Errors are logged and still reach the caller,
     * because no recovery follows.
     */
    @Override
    public Uni<Boolean> update(org.hibernate.reactive.mutiny.Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        log.debug("📋 Starting UWE 2024 Update with session: {}", session.hashCode());

        // Initialize progress tracking
        logProgress("Farms System", "Setting system status of farms.....");

        // Get system information
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise)
                )
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))

                .chain(pair -> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID identityToken = pair.getValue();

                    // Get farm service
                    IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

                    // Get farm map
                    return farmService.farmIdToNameMap(session)
                            .chain(farmIdToNameMap -> processFarms(session, farmIdToNameMap, system, identityToken));
                })
                .onItem().invoke(() -> logProgress("System Update", "Finished UWE 2024 Update..."))
                .onFailure().invoke(error -> log.error("❌ Error in UWE 2024 Update", error))
                .replaceWith(true);
    }

    /**
     * Process all farms in the farm map
     */
    private Uni<Void> processFarms(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                   Map<UUID, String> farmMap,
                                   ISystems<?, ?> system,
                                   UUID identityToken) {
        if (farmMap.isEmpty()) {
            return Uni.createFrom().voidItem();
        }

        // Farms are chained one after another, and processFarm logs but does not recover failures,
        // so one failing farm stops the farms after it.
        Uni<Void> result = Uni.createFrom().voidItem();

        // size() == 1 is identical for every entry, so only a single-farm installation marks its
        // farm as the system farm here. With more farms, the flag already stored on each farm
        // decides.
        for (Map.Entry<UUID, String> entry : farmMap.entrySet()) {
            UUID farmId = entry.getKey();
            String farmName = entry.getValue();

            // Chain farm processing
            result = result.chain(() ->
                    processFarm(session, farmId, farmName, farmMap.size() == 1, system, identityToken));
        }

        return result;
    }

    /**
     * Process a single farm
     */
    private Uni<Void> processFarm(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                  UUID farmId,
                                  String farmName,
                                  boolean isOnlyFarm,
                                  ISystems<?, ?> system,
                                  UUID identityToken) {
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm -> {
                    // A missing farm is skipped without error.
                    if (farm == null) {
                        return Uni.createFrom().voidItem();
                    }

                    if (isOnlyFarm) {
                        farm.setSystem(true);
                    }

                    // Farms not flagged as system end here, whether they were stored that way or
                    // not set just above, so packing sheds are only processed for system farms.
                    if (!farm.isSystem()) {
                        return Uni.createFrom().voidItem();
                    }

                    // Set the system farm ID
                    setSystemFarmId(farmId);

                    return processPackingSheds(session, farm, system, identityToken);
                })
                .onFailure().invoke(error ->
                        log.error("Error updating system status for farm {}", farmName, error));
    }

    /**
     * Process all packing sheds in a farm
     */
    private Uni<Void> processPackingSheds(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                          Farm<?> farm,
                                          ISystems<?, ?> system,
                                          UUID identityToken) {
        // With no packing sheds, the method returns before the system packing shed step, so that
        // step is skipped too.
        if (farm.getPackingSheds().isEmpty()) {
            return Uni.createFrom().voidItem();
        }

        Uni<Void> result = Uni.createFrom().voidItem();

        // Sheds run one after another in list order.
        for (PackingShed<?> packingShed : farm.getPackingSheds()) {
            // Chain packing shed processing
            result = result.chain(() ->
                    processPackingShed(session, farm, packingShed, system, identityToken));
        }

        // Process system packing shed, looked up once the sheds have been processed
        return result.chain(() -> {
            // With a single shed, processPackingShed has already flagged it as system before this
            // lookup runs. A null result skips both the offline reset and the farm save.
            PackingShed<?> systemPackingShed = farm.getSystemPackingShed();
            return systemPackingShed == null ? Uni.createFrom().voidItem()
                    : processSystemPackingShed(session, farm, systemPackingShed, system, identityToken);
        });
    }

    /**
     * Process a single packing shed
     */
    private Uni<Void> processPackingShed(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                         Farm<?> farm,
                                         PackingShed<?> packingShed,
                                         ISystems<?, ?> system,
                                         UUID identityToken) {
        // If only packing shed, set as system
        if (farm.getPackingSheds().size() == 1) {
            // A lone shed becomes the system shed, and its id is recorded through
            // setSystemPackingShedId.
            packingShed.setSystem(true);
            setSystemPackingShedId(packingShed.getId());

            // Get current session metadata
            return sessionMetaDataService.getCurrentSessionMetaData(session, packingShed)
                    .chain(currentSessionMetaData -> {
                        // Without current metadata the system session id is left as it was, but
                        // the shed's sessions are still reconciled.
                        if (currentSessionMetaData != null) {
                            setSystemPackingSessionId(currentSessionMetaData.getPackingSessionId());
                            logProgress("System Setup", "The system session is " + currentSessionMetaData.getPackingSessionName());
                            logProgress("System Setup", "The system has set the current farm, packing shed and session");
                        }

                        // processSessionMetadata reads the current metadata again itself, so the
                        // value fetched here only feeds the system session id and the progress
                        // messages.
                        return processSessionMetadata(session, farm, packingShed);
                    })
                    .replaceWithVoid();
        }

        // When a farm has several sheds, none is flagged; each only has its session metadata
        // reconciled.
        return processSessionMetadata(session, farm, packingShed);
    }

    /**
     * Process session metadata for a packing shed
     */
    private Uni<Void> processSessionMetadata(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                             Farm<?> farm,
                                             PackingShed<?> packingShed) {
        // The current session and the shed's full session list are fetched in sequence and paired
        // for the next step.
        return sessionMetaDataService.getCurrentSessionMetaData(session, packingShed)
                .chain(currentMetaData -> sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed.getId())
                        .map(metadataList -> new Pair<>(currentMetaData, metadataList)))
                .chain(pair -> {
                    PackingSessionMetaDataDTO currentMetaData = pair.getKey();
                    List<PackingSessionMetaDataDTO> metadataList = pair.getValue();

                    // Every session whose id differs from the current one loses its system flag,
                    // and the current one keeps whatever flag it had. For example, if sessions A
                    // and B are both flagged and the current one is B, only B stays flagged. When
                    // there is no current session, no flags change.
                    for (PackingSessionMetaDataDTO sessionMetaData : metadataList) {
                        if (currentMetaData != null) {
                            if (!currentMetaData.getPackingSessionId().equals(sessionMetaData.getPackingSessionId())) {
                                sessionMetaData.setSystem(false);
                            }
                        }

                        if (sessionMetaData.isSystem()) {
                            // The message is built but not dispatched
                            UWEServerMessage serverMessage = new UWEServerMessage();
                            serverMessage.setFarmId(farm.getId());
                            serverMessage.setPackshedId(packingShed.getId());
                            serverMessage.setPackingSessionId(sessionMetaData.getPackingSessionId());
                        }
                    }

                    // The whole list is written back, including entries whose flags did not
                    // change.
                    return sessionMetaDataService.updateSessionsMetaData(session, packingShed, metadataList).replaceWithVoid();
                });
    }

    /**
     * Process system packing shed
     */
    private Uni<Void> processSystemPackingShed(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                               Farm<?> farm,
                                               PackingShed<?> systemPackingShed,
                                               ISystems<?, ?> system,
                                               UUID identityToken) {
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        // All server connections and all scanners are set offline, but only enabled graders are;
        // disabled graders keep their stored status.
        log.debug("📋 Processing system packing shed for farm: {}", farm.getName());

        // Update servers in system packing shed
        for (Server server : systemPackingShed.getServers()) {
            server.getConnection().setComPortStatus(ComPortStatus.Offline, true);
            for (Grader grader : server.getGraders()) {
                if (grader.isEnabled()) {
                    grader.setStatus(GraderStatus.Offline);
                }
            }
        }

        // Update scanners in system packing shed
        for (UWEGraderScannerDefinition scanner : systemPackingShed.getScanners()) {
            scanner.setComPortStatus("Offline");
        }

        // The changes are made on the shed returned by farm.getSystemPackingShed(), and the farm
        // itself is what updateFarm receives. A failure is logged and propagated to processFarm.
        return farmService.updateFarm(session, farm.getId(), farm, system, identityToken)
                .onItem().invoke(() -> log.debug("✅ Updated system packing shed for farm: {}", farm.getName()))
                .onFailure().invoke(error -> log.error("❌ Error updating system packing shed for farm: {}", farm.getName(), error))
                .replaceWithVoid();
    }
}
