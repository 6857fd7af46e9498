/*
 * Cleans up the stored data of every farm known to the farm service. update gets the GraderSystem
 * system and token, then fetches a map of farm IDs to names. For each ID, processFarm loads the
 * farm, empties its four staff maps, drops deleted pack instructions from the ID map and prunes
 * daily summaries older than six months, then writes the farm back with updateCache.
 * processSequentially runs these farm updates one after another, and the first failing farm stops
 * the rest.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.CallScopeProperties;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IFarmService;

@SortedUpdate(sortOrder = 800, taskCount = 5, force = false)
@Log4j2
public class FarmJSONCleanupUpdate implements ISystemUpdate, IUWESystem
{

    /**
     * Supplies the ID-to-name map, the farm loads and the cache writes; Guice injects it after
     * construction.
     */
    @Inject
    private IFarmService<?> farmService;

    @SuppressWarnings("unchecked")
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.debug("📋 Starting Farm JSON Cleanup Update with session: {}", session.hashCode());

        logProgress("Farms System", "Clearing up old farm data.....");

        // On success the list of updated farms is discarded and true is returned. A failure is
        // logged and still reaches the caller.
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair ->
                {
                    ISystems<?, ?> system = pair.getKey();
                    UUID identityToken = pair.getValue();
                    CallScopeProperties csp = IGuiceContext.get(CallScopeProperties.class);
                    csp.getProperties();
                    return farmService.farmIdToNameMap(session)
                            .chain(farmIdToNameMap ->
                            {
                                List<Uni<Farm<?>>> farmUpdates = new ArrayList<>();
                                // Only the key of each entry is used; the farm names in the map
                                // play no part in the cleanup.
                                for (Map.Entry<UUID, String> entry : farmIdToNameMap.entrySet())
                                {
                                    UUID farmId = entry.getKey();
                                    // The Unis are only collected here; processSequentially
                                    // subscribes them one at a time, each after the previous one
                                    // has emitted.
                                    Uni<Farm<?>> farmUpdate = processFarm(session, farmId, system, identityToken);
                                    farmUpdates.add(farmUpdate);
                                }
                                return processSequentially(farmUpdates);
                            });
                })
                .onItem().invoke(() -> logProgress("System Update", "Finished Farm JSON Cleanup Information..."))
                .onFailure().invoke(error -> log.error("❌ Error performing Farm JSON cleanup", error))
                .replaceWith(true);
    }

    /**
     * Process an individual farm
     */
    private Uni<Farm<?>> processFarm(Mutiny.Session session, UUID farmId,
                                     ISystems<?, ?> system, UUID identityToken)
    {
        // A failure in loading or updating this farm is logged with its ID and then propagated,
        // which fails the sequence and skips the farms after it.
        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm ->
                {
                    log.debug("📋 Processing farm: {}", farm.getName());
                    // The four staff maps are replaced with empty maps rather than kept, so every
                    // staff entry is lost when the farm is written back.
                    farm.setStaffHexMap(new HashMap<>());
                    farm.setStaffIDMap(new HashMap<>());
                    farm.setStaffTagsMap(new HashMap<>());
                    farm.setStaffMap(new HashMap<>());

                    Collection<PackInstruction> packInstructions = farm.getPackInstructions();
                    // Deleted IDs are gathered here and removed from the ID map only after the
                    // loop, so removal does not happen while the pack instructions are iterated.
                    Set<UUID> removePackInstructions = new HashSet<>();
                    for (PackInstruction packInstruction : packInstructions)
                    {
                        processPackInstruction(packInstruction, removePackInstructions);
                    }
                    for (UUID removePackInstruction : removePackInstructions)
                    {
                        farm.getPackInstructionIDMap()
                                .remove(removePackInstruction);
                    }

                    // The trimmed farm is written back through updateCache, and the emitted farm
                    // becomes this farm's item in the sequential result list.
                    return farmService.updateCache(session, farmId, farm, system, identityToken);

                })
                .onFailure().invoke(error ->
                        log.error("❌ Error processing farm with ID {}", farmId, error)
                );
    }

    /**
     * Pack instructions marked deleted are still pruned below; flagging one for removal does not
     * skip the summary cleanup.
     */
    private void processPackInstruction(PackInstruction packInstruction, Set<UUID> removePackInstructions)
    {
        if (packInstruction.isDeleted())
        {
            removePackInstructions.add(packInstruction.getId());
        }
        // The old dates are collected first and removed after the loop, because removing keys
        // while a for-each walks the key set would raise ConcurrentModificationException.
        Set<LocalDate> removableSummaries = new HashSet<>();
        Set<LocalDate> localDates = packInstruction.getDailySummaries()
                .keySet();
        for (LocalDate date : localDates)
        {
            // isBefore is strict, so a summary dated exactly six months back is kept, and one a
            // day older is removed.
            if (date.isBefore(LocalDate.now()
                    .minusMonths(6)))
            {
                removableSummaries.add(date);
            }
        }
        // keySet is a view of the daily summaries map, so removing keys here deletes those entries
        // from the pack instruction itself.
        localDates.removeAll(removableSummaries);
    }

    /**
     * Helper method to process a list of Uni operations sequentially
     */
    private <T> Uni<List<T>> processSequentially(List<Uni<T>> operations)
    {
        // An empty input returns an immutable empty list at once, without building a chain.
        if (operations.isEmpty())
        {
            return Uni.createFrom().item(Collections.emptyList());
        }

        // The same mutable list is passed down the chain and filled in order. For operations A, B,
        // C the result is [a, b, c], and B is subscribed only after A has emitted.
        Uni<List<T>> result = Uni.createFrom().item(new ArrayList<>());

        for (Uni<T> operation : operations)
        {
            result = result.chain(results ->
                    operation.map(item -> {
                        results.add(item);
                        return results;
                    })
            );
        }

        return result;
    }

}
