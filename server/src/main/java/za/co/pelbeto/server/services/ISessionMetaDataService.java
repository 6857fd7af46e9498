/*
 * Declares how packing-session meta data DTOs for a packing shed are read, processed, updated,
 * refreshed and joined with session results, through the caller's Mutiny.Session with Mutiny Uni
 * results. Unlike the other services here, it has no self-bound type parameter and takes no
 * ISystems or identity tokens.
 */
package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

public interface ISessionMetaDataService
{
    Uni<PackingSessionMetaDataDTO> getSessionMetaData(Mutiny.Session session, PackingShed<?> shed, UUID sessionId);

    Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, UUID packingShedID);

    Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> shed);

    /**
     * changed, sessions and allSessions are mutable objects shared with the caller, so anything
     * the call sets or adds in them stays visible to the caller. allSessions is a TreeSet, so its
     * DTOs must be comparable, or adding one throws ClassCastException.
     */
    Uni<PackingSessionMetaDataDTO> processMetaData(Mutiny.Session session, PackingSessionMetaDataDTO metaData, AtomicBoolean changed, Set<UUID> sessions, PackingShed<?> shed, IPackingSessionService<?> service, TreeSet<PackingSessionMetaDataDTO> allSessions);

    Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> shed, List<PackingSessionMetaDataDTO> metaData);

    /**
     * Takes a single DTO but still returns the whole list, like the list overload above.
     */
    Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> shed, PackingSessionMetaDataDTO packingSessionMetaDataDTO);

    Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed);

    Uni<PackingSessionMetaDataDTO> attachResultsFromSession(Mutiny.Session session, PackingSessionMetaDataDTO metaDataDTO);

    Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Mutiny.Session session, UUID packingShedId);

    /**
     * Delegates through packingShed.getId(), so a null shed throws NullPointerException before the
     * id-based overload runs.
     */
    default Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Mutiny.Session session, PackingShed<?> packingShed)
    {
        return this.refreshSessionsMetaData(session, packingShed.getId());
    }

    /**
     * Both clearCache defaults do nothing, so only an implementation that overrides them clears
     * anything.
     */
    default void clearCache()
    {

    }

    default void clearCache(UUID packingShedId)
    {

    }
}
