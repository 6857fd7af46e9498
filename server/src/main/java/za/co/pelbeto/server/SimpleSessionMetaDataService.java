/*
 * Keeps per-shed lists of packing-session metadata in two places: a JSON array in one resource
 * item per packing shed, and an in-memory cache keyed by shed id and then by session id. Reads go
 * through getPackingShedSessionMetaData, which either serves the cache or does a full load. A full
 * load fetches and deserializes the list, fills in missing results from the packing session
 * service, then persists and caches it. Every write goes through persist, which updates the cache
 * before writing the bytes and creates the resource item if none exists yet. The cache is static
 * and shared by all callers, and clearCache makes the next read go back to storage.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

@Singleton
@Log4j2
public class SimpleSessionMetaDataService
        implements ISessionMetaDataService, IUWESystem
{
    @Inject
    private IResourceItemService<?> resourceItemService;
    @Inject
    private IPackingSessionService<?> packingSessionService;
    @Inject
    private IEnterpriseService<?> enterpriseService;

    /**
     * MapStruct mapper that attachResultsFromSession uses to turn a packing session into its
     * results DTO and its line DTOs.
     */
    private static final TypeMappings TYPE_MAPPINGS = Mappers.getMapper(TypeMappings.class);

    // In-memory cache: shed -> (sessionId -> metadataDTO)
    private static final Map<UUID, Map<UUID, PackingSessionMetaDataDTO>> cache = new ConcurrentHashMap<>();

    /**
     * Starts from a copy of the cached list if there is one, otherwise from a full load. It then
     * refreshes only the entries whose results are still null, persists the list and replaces the
     * cache entry. On a cache miss the load has already done this refresh and persist once, so the
     * second pass only touches entries the first pass left without results.
     */
    @Override
    public Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Mutiny.Session session, UUID packingShedId)
    {
        // The ArrayList is a snapshot of the entries, but the DTOs in it are the same objects the
        // cache holds, so attachResultsFromSession updates the cached entries in place.
        Map<UUID, PackingSessionMetaDataDTO> cached = cache.get(packingShedId);
        Uni<List<PackingSessionMetaDataDTO>> source = cached != null
            ? Uni.createFrom().item(new ArrayList<>(cached.values()))
            : getPackingShedSessionMetaData(session, packingShedId);
        return source
                .chain(list -> ensureResultsFromSessions(session, list)
                        .chain(updated -> persist(session, packingShedId, updated)
                                .replaceWith(updated))
                        .onItem().invoke(updated -> cache.put(packingShedId, toMap(updated))));
    }

    @Override
    public void clearCache() {
        log.info("Clearing all session metadata cache entries ({} sheds)", cache.size());
        cache.clear();
    }

    @Override
    public void clearCache(UUID packingShedId) {
        // A null id is ignored rather than passed to ConcurrentHashMap.remove, which rejects null
        // keys.
        if (packingShedId == null) return;
        if (cache.remove(packingShedId) != null) {
            log.info("Cleared session metadata cache for shed {}", packingShedId);
        }
    }

    /**
     * Guice calls this method after injecting the fields. The session-bound load of the system
     * shed's metadata is only built when both the system farm id and the system packing shed id
     * are non-null.
     */
    @Inject
    void setup() {
        if(getSystemFarmId() != null && getSystemPackingShedId() != null) {
            IGuiceContext.get(Mutiny.SessionFactory.class)
                         .withSession(session -> {
                             log.info("Loading system packing shed session metadata on startup for farm ");
                             return getPackingShedSessionMetaData(session, getSystemPackingShedId());
                         });

        }
    }

    /**
     * Scans the shed's list in order and yields the first entry whose session id equals sessionId.
     * It yields null when the list is null or no entry matches.
     */
    @Override
    public Uni<PackingSessionMetaDataDTO> getSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed, UUID sessionId)
    {
        return getPackingShedSessionMetaData(session, packingShed)
                .map(list -> {
                    if (list == null) return null;
                    for (PackingSessionMetaDataDTO md : list) {
                        if (Objects.equals(md.getPackingSessionId(), sessionId)) {
                            return md;
                        }
                    }
                    return null;
                });
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
    {
        return getPackingShedSessionMetaData(session, packingShed.getId());
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, UUID packingShedId)
    {

        // A cache hit returns a new ArrayList of the cached values. Its order follows the
        // ConcurrentHashMap's iteration order, not the order stored in the JSON.
        Map<UUID, PackingSessionMetaDataDTO> cachedMap = cache.get(packingShedId);
        if (cachedMap != null) {
            List<PackingSessionMetaDataDTO> cached = new ArrayList<>(cachedMap.values());
            return Uni.createFrom().item(cached);
        }
        // A NoResultException from the lookup means the shed's resource item is not stored yet. A
        // new item is created holding an empty JSON array and then read back below. Any other
        // failure reaches the caller.
        return resourceItemService.findByUUID(session,packingShedId)
                .onFailure(NoResultException.class).recoverWithUni(err -> enterpriseService.getEnterprise(session,BootConfigServer.applicationName)
                        .chain(enterprise -> IActivityMasterService.getISystem(session,"GraderSystem", enterprise)
                                .chain(system -> IActivityMasterService.getISystemToken(session,"GraderSystem", enterprise)
                                        .chain(token -> {
                                            return resourceItemService.create(session,"SessionMetaDataJson", packingShedId, "metadata", "[]".getBytes(), system, new UUID[]{token});
                                        }))
                        ))
                .chain(ri -> ri.getData(session, new UUID[]{})
                        .chain(bytes -> {
                                // Missing or zero-length data gives an empty list. Otherwise the
                                // bytes are read as a JSON array of metadata DTOs using the
                                // default ObjectMapper from the Guice context.
                                List<PackingSessionMetaDataDTO> list;
                                if (bytes != null && bytes.length != 0) {
                                    try {
                                        ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                                        list = om.readerFor(new TypeReference<List<PackingSessionMetaDataDTO>>() {
                                        }).readValue(bytes);
                                    } catch (IOException e) {
                                        // A parse failure becomes a failed Uni, so nothing is
                                        // persisted or cached for this shed and the next read
                                        // tries the load again.
                                        return Uni.createFrom().failure(e);
                                    }

                                } else {
                                    list = new ArrayList<>();
                                }
                                // persist already caches the list; the put below replaces that
                                // entry with a map built from the same list before it is emitted.
                                return ensureResultsFromSessions(session, list)
                                        .chain(withResults -> persist(session, packingShedId, withResults)
                                                .replaceWith(withResults))
                                        .chain(updatedList -> {
                                            cache.put(packingShedId, toMap(updatedList));
                                            return Uni.createFrom().item(updatedList);
                                        });
                            }
                        ));
    }

    /**
     * Adds the entry to uniqueMetaData, where the TreeSet's ordering decides what counts as a
     * duplicate, and adds its session id to metadataIds. It then emits the same entry unchanged.
     * Both collections belong to the caller and are changed in place.
     */
    @Override
    public Uni<PackingSessionMetaDataDTO> processMetaData(Mutiny.Session session, PackingSessionMetaDataDTO metadata, AtomicBoolean first, Set<UUID> metadataIds,
                                         PackingShed<?> packingShed, IPackingSessionService<?> sessionService, TreeSet<PackingSessionMetaDataDTO> uniqueMetaData)
    {
        uniqueMetaData.add(metadata);
        metadataIds.add(metadata.getPackingSessionId());
        return Uni.createFrom().item(metadata);
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(
        Mutiny.Session session,
        PackingShed<?> packingShed,
        List<PackingSessionMetaDataDTO> sessionMetaData)
    {
        // Replacing the whole entry drops any cached session missing from the new list. The cache
        // is updated when this method is called, before the returned write is subscribed, so it
        // holds the new list whatever the write's outcome.
        cache.put(packingShed.getId(), toMap(sessionMetaData));
        return persist(session, packingShed.getId(), sessionMetaData)
                .replaceWith(sessionMetaData);
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(
        Mutiny.Session session,
        PackingShed<?> packingShed,
        PackingSessionMetaDataDTO sessionMetadata)
    {
        // When the shed isn't cached yet, its stored list is loaded first, so the list passed to
        // persist keeps the entries stored earlier.
        if (!cache.containsKey(packingShed.getId())) {
            return getPackingShedSessionMetaData(session, packingShed)
                    .chain(loaded -> updateSessionsMetaData(session, packingShed, sessionMetadata));
        }
        // After the check above the key is present, so this just returns the cached map. A new map
        // is only created if the entry was removed in between, for example by clearCache.
        Map<UUID, PackingSessionMetaDataDTO> inner = cache.computeIfAbsent(packingShed.getId(), k -> new ConcurrentHashMap<>());
        // A null entry, or one without a session id, is not stored, but the current cached list is
        // still persisted unchanged.
        if (sessionMetadata != null && sessionMetadata.getPackingSessionId() != null) {
            // Ensure only one system session at a time
            for (PackingSessionMetaDataDTO md : inner.values()) {
                // Example: if A is marked system and B is not, updating with C leaves A and B
                // unmarked and C marked, and A, B and C are persisted. The flags change on the
                // cached DTO objects themselves, which are the same instances that earlier reads
                // handed out.
                md.setSystem(false);
            }
            sessionMetadata.setSystem(true);
            // An entry with the same session id is replaced, so a session is never listed twice
            // for one shed.
            inner.put(sessionMetadata.getPackingSessionId(), sessionMetadata);
        }
        List<PackingSessionMetaDataDTO> sessions = new ArrayList<>(inner.values());
        return persist(session, packingShed.getId(), sessions)
                .replaceWith(sessions);
    }

    @Override
    public Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
    {
        return getPackingShedSessionMetaData(session, packingShed)
                .map(list -> {
                    if (list == null || list.isEmpty()) return null;
                    // 1) If there is an active session, return it
                    for (PackingSessionMetaDataDTO s : list) {
                        // Status is compared as the enum's string form, which is how
                        // attachResultsFromSession stores it. If several sessions are started, the
                        // first in list order wins.
                        if (PackingSessionStatus.PackingSessionStarted.toString().equals(s.getStatus())) return s;
                    }
                    // 2) If there is a system-marked session, return it
                    for (PackingSessionMetaDataDTO s : list) {
                        if (s.isSystem()) return s;
                    }
                    // 3) Otherwise, pick by date fields (planning date first)
                    Optional<PackingSessionMetaDataDTO> latest = list.stream()
                            .max(this::compareByLatest);
                    // Because compareByLatest sorts null dates last, max prefers an entry with no
                    // planning date over any dated one. Among dated entries, a planning date D2
                    // later than D1 wins.
                    return latest.orElse(null);
                });
    }

    /**
     * Caches the list at call time, then writes it as JSON bytes over the shed's resource item. A
     * NoResultException from the update means no item exists yet, so one is created with the same
     * bytes under the GraderSystem system and its token, as the load path does. Both paths
     * complete with no item.
     */
    private Uni<Void> persist(Mutiny.Session session, UUID shedId, List<PackingSessionMetaDataDTO> list) {
        cache.put(shedId, toMap(list));
        return resourceItemService.updateResourceData(session, writeValueAsBytes(list), shedId)
                .onFailure(NoResultException.class)
                .recoverWithUni(() -> enterpriseService.getEnterprise(session,BootConfigServer.applicationName)
                        .chain(enterprise -> IActivityMasterService.getISystem(session,"GraderSystem", enterprise)
                                .chain(system -> IActivityMasterService.getISystemToken(session,"GraderSystem", enterprise)
                                        .chain(token -> resourceItemService.create(session,"SessionMetaDataJson", shedId, "metadata", writeValueAsBytes(list), system, new UUID[]{token})))
                        )
                        .replaceWithVoid()
                )
                .replaceWithVoid();
    }

    /**
     * Looks up the packing session by the entry's id and updates the DTO in place, returning the
     * same instance. A null DTO, or one without a session id, is returned as it is. The try only
     * catches exceptions thrown while building the lookup; a failure inside the returned Uni
     * reaches the caller.
     */
    @Override
    public Uni<PackingSessionMetaDataDTO> attachResultsFromSession(Mutiny.Session session, PackingSessionMetaDataDTO metaDataDTO)
    {
        if (metaDataDTO != null && metaDataDTO.getPackingSessionId() != null) {
            try {
                return packingSessionService.getSession(session, metaDataDTO.getPackingSessionId())
                    .map(packingSession -> {
                        if (packingSession != null && packingSession.getStateId() != null) {
                            if (packingSession != null) {
                                // Sync status
                                if (packingSession.getStatus() != null) {
                                    // The session's status always overwrites the stored one. The
                                    // date, name and report fields below are only filled when the
                                    // DTO lacks them, so values already held in the metadata take
                                    // precedence.
                                    metaDataDTO.setStatus(packingSession.getStatus().toString());
                                }
                                // Sync key fields
                                if (metaDataDTO.getPackingSessionStartDate() == null && packingSession.getStartDate() != null) {
                                    metaDataDTO.setPackingSessionStartDate(packingSession.getStartDate());
                                }
                                if (metaDataDTO.getPackingSessionPlanningDate() == null && packingSession.getPlanningDate() != null) {
                                    metaDataDTO.setPackingSessionPlanningDate(packingSession.getPlanningDate());
                                }
                                if (metaDataDTO.getPackingSessionEndDate() == null && packingSession.getEndDate() != null) {
                                    metaDataDTO.setPackingSessionEndDate(packingSession.getEndDate());
                                }
                                if ((metaDataDTO.getPackingSessionName() == null || metaDataDTO.getPackingSessionName().isBlank()) && packingSession.getName() != null) {
                                    metaDataDTO.setPackingSessionName(packingSession.getName());
                                }
                                if ((metaDataDTO.getReportName() == null || metaDataDTO.getReportName().isBlank()) && packingSession.getReportName() != null) {
                                    metaDataDTO.setReportName(packingSession.getReportName());
                                }
                            }
                            // Attach computed results and lines
                            var computed = TYPE_MAPPINGS.toResultsDTO(packingSession);
                            metaDataDTO.setResults(computed);
                            // A failure of any kind while mapping lines is logged and leaves the
                            // DTO's previous lines in place, so the results set above are still
                            // returned.
                            try {
                                var lines = TYPE_MAPPINGS.toPackingSessionLineDTOs(new ArrayList<>(packingSession.getLineMap().values()));
                                metaDataDTO.setLines(lines);
                            } catch (Throwable t) {
                                log.warn("Unable to map lines for session {}", metaDataDTO.getPackingSessionId(), t);
                            }
                            return metaDataDTO;
                        } else {
                            // No session, or one without state: derive a status from the metadata dates
                            if (metaDataDTO.getStatus() == null) {
                                // Example: no status, a start date and no end date gives
                                // PackingSessionStarted. A status that is already set is never
                                // changed in this branch.
                                if (metaDataDTO.getPackingSessionEndDate() != null) {
                                    metaDataDTO.setStatus(PackingSessionStatus.PackingSessionFinalized.toString());
                                } else if (metaDataDTO.getPackingSessionStartDate() != null) {
                                    metaDataDTO.setStatus(PackingSessionStatus.PackingSessionStarted.toString());
                                } else {
                                    metaDataDTO.setStatus(PackingSessionStatus.PackingSessionPlanned.toString());
                                }
                            }
                            return metaDataDTO;
                        }
                    });
            } catch (Exception e) {
                log.error("Unable to compute results for session {}", metaDataDTO.getPackingSessionId(), e);
            }
        }
        return Uni.createFrom().item(metaDataDTO);
    }

    /**
     * Walks the list in order. call waits for each lookup but emits the original item; the changes
     * still reach the collected list because attachResultsFromSession modifies the DTO in place.
     * Entries that already have results pass through untouched, and an empty list gives an empty
     * list.
     */
    private Uni<List<PackingSessionMetaDataDTO>> ensureResultsFromSessions(Mutiny.Session session,List<PackingSessionMetaDataDTO> metaDataList)
    {
        return Multi.createFrom().iterable(metaDataList)
                .onItem().call(item -> {
                    if (item.getResults() == null) {
                        return attachResultsFromSession(session,item);
                    }
                    return Uni.createFrom().item(item);
                })
                .collect().asList();
    }

    /**
     * Builds a new ConcurrentHashMap keyed by session id. Null entries and entries without an id
     * are logged and left out, since such a map cannot take a null key. With duplicate ids the
     * later entry wins; for example, [A(id1), B(no id), C(id1)] gives {id1: C}.
     */
    private Map<UUID, PackingSessionMetaDataDTO> toMap(List<PackingSessionMetaDataDTO> list) {
        Map<UUID, PackingSessionMetaDataDTO> map = new ConcurrentHashMap<>();
        if (list != null) {
            for (PackingSessionMetaDataDTO md : list) {
                if (md != null && md.getPackingSessionId() != null) {
                    map.put(md.getPackingSessionId(), md);
                } else {
                    log.warn("Skipping over metadata!");
                }
            }
        }
        return map;
    }

    // Compares by planning date, then start date, then end date.
    private int compareByLatest(PackingSessionMetaDataDTO a, PackingSessionMetaDataDTO b) {
        // nullsLast makes a missing date rank above every present date, so under max an undated
        // field counts as the latest. A new comparator is built on each call.
        Comparator<PackingSessionMetaDataDTO> cmp = Comparator
                .comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(PackingSessionMetaDataDTO::getPackingSessionStartDate, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(PackingSessionMetaDataDTO::getPackingSessionEndDate, Comparator.nullsLast(Comparator.naturalOrder()));
        return cmp.compare(a, b);
    }
}
