/*
 * Declares the reactive operations on grader stations in a packing session: creating, updating and
 * finding a station, converting values or an IArrangement into one, and reading sets of
 * PackInstructionGroup for a station. Every call takes the caller's Mutiny.Session, a Farm, an
 * ISystems and optional UUID identity tokens, and returns a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

public interface IStationService<J extends IStationService<J>>
{
    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station, ISystems<?, ?> system, UUID... identityToken);

    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station, String group, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The caller owns the futures map, so any entries this call puts in it are visible to the
     * caller.
     */
    Uni<Station<?>> createStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, SessionLine line, Integer stationNumber, Station<?> station, PackingSession<?> packingSession, Map<String, Future> futures, ISystems<?, ?> system, UUID... identityToken);

    Uni<Station<?>> updateStation(Mutiny.Session session, @Deprecated String farmName, Farm<?> farm, @Deprecated String packshedName, @Deprecated SessionLine line, Integer stationNumber, PackingSession<?> packingSession, Grader grader, Station<?> station, ISystems<?, ?> system, UUID... identityToken);

    Uni<Station<?>> findStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, SessionLine line, Integer stationNumber, Grader grader, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The grader is found from an Integer station number plus the farm, packshed name and packing
     * session id, without the SessionLine and Grader that findStation takes.
     */
    Uni<Station<?>> findGraderSessionWithOnlyGraderNumber(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, UUID packingSessionId, Integer stationNumber, ISystems<?, ?> system, UUID... identityToken);

    Uni<Station<?>> toStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, PackingSession packingSession, SessionLine line, Integer stationNumber, Station<?> station, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Converts from an IArrangement together with a Grader and a SessionLine. Unlike the overload
     * above, it takes no farm name or station number.
     */
    Uni<Station<?>> toStation(Mutiny.Session session, Farm<?> farm, String packshedName, PackingSession packingSession, SessionLine line, Grader grader, IArrangement<?, ?> arrangement, ISystems<?, ?> system, UUID... identityToken);
}
