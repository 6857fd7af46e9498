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
    /**
     * The second getAllGroups overload adds a String group argument.
     */
    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station, ISystems<?, ?> system, UUID... systems);

    Uni<Set<PackInstructionGroup>> getAllGroups(Mutiny.Session session, Farm<?> farm, Station<?> station, String group, ISystems<?, ?> system, UUID... systems);

    /**
     * Future is used raw here, so the result type of each map value is unchecked.
     */
    Uni<Station<?>> createStation(Mutiny.Session session, String instanceAttributePackingShedGraderNumber, Farm<?> farm, String message, SessionLine line, Integer fsdmPackingShedPackingSessionStationId, Station<?> station, PackingSession<?> current, Map<String, Future> futures, ISystems<?, ?> system, UUID... systems);

    Uni<Station<?>> updateStation(Mutiny.Session session, @Deprecated String instanceAttributePackingShedGraderNumber, Farm<?> farm, @Deprecated String farmSystemName, @Deprecated SessionLine packingShedPackingSessionGraderSessionLine, Integer stationNumberInteger, PackingSession<?> packingSession, Grader grader, Station<?> station, ISystems<?, ?> system, UUID... systems);

    Uni<Station<?>> findStation(Mutiny.Session session, String fsdmPackingShedName, Farm<?> farm, String visualId, SessionLine line, Integer stationNumber, Grader grader, ISystems<?, ?> system, UUID... systems);

    /**
     * The grader is found from an Integer plus farm and system values, without the SessionLine and
     * station number that findStation takes.
     */
    Uni<Station<?>> findGraderSessionWithOnlyGraderNumber(Mutiny.Session session, String endSessionRequest, Farm<?> farm, String farmSystemName, UUID systemCode, Integer grader, ISystems<?, ?> system, UUID... systems);

    /**
     * PackingSession is used raw here. The overload below builds from a Grader and an IArrangement
     * instead of an Integer and an existing Station.
     */
    Uni<Station<?>> toStation(Mutiny.Session session, String fsdmPackingShedName, Farm<?> farm, String code, PackingSession packingSession, SessionLine line, Integer o, Station<?> station, ISystems<?, ?> system, UUID... systems);

    Uni<Station<?>> toStation(Mutiny.Session session, Farm<?> farm, String systemCode, PackingSession packingSession, SessionLine line, Grader g, IArrangement<?, ?> fsdmSessionStation, ISystems<?, ?> system, UUID... systems);
}
