/*
 * Declares the reactive operations on a packing shed's packing sessions: planning, starting,
 * ending and fetching a session, checking whether one has started, and creating its timesheets,
 * meta data and cache entries. Every call takes the caller's Mutiny.Session and returns a Mutiny
 * Uni. Most calls also take an ISystems and optional UUID identity tokens.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;

public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
    Uni<Void> createNewSessionAssignedTimesheets(Mutiny.Session session, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Unlike the other writers, this takes no ISystems or identity tokens. It returns Uni<Void>,
     * so it completes without an item.
     */
    Uni<Void> createFarmPackingSessionMetaData(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, String name, PackingSession<?> packingSession);

    Uni<PackingSession<?>> startNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, String name, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Sessions are looked up by UUID alone here and in getSession, with no farm or shed name.
     */
    Uni<Boolean> isSessionStarted(Mutiny.Session session, UUID packingSessionId);

    Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID id);

    Uni<PackingSession<?>> planNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, PackingShed<?> packingShed, String name, UUID oldSessionId, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingSession<?>> toPackingSessionRefresh(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, IArrangement<?, ?> arrangement, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Takes the outgoing session by name and by id, and also a PackingSession together with a
     * separate session name.
     */
    Uni<PackingSession<?>> endSession(Mutiny.Session session, String farmName, Farm<?> farm, String packShedName, String oldSessionName,
                                      UUID oldSessionId, PackingSession<?> packingSession, String sessionName, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingSession<?>> updateCache(Mutiny.Session session, UUID sessionKey, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);
}
