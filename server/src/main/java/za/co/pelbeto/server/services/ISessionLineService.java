/*
 * Declares asynchronous operations that create and update session lines and attach a measurement
 * unit to a station within a packing session. Each call works through the caller's Hibernate
 * Reactive session and returns a Mutiny Uni. Most calls also take an ISystems context and optional
 * identity UUIDs.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

public interface ISessionLineService<J extends ISessionLineService<J>>
{
    /**
     * This returns the Station rather than the session line.
     */
    Uni<Station<?>> addMeasurementUnitToStation(Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession, Station<?> station, PackingMeasurementUnit pmu, ISystems<?, ?> system, UUID... identityToken);

    /**
     * createSessionLine and updateSessionLine take matching argument lists, and both return the
     * SessionLine.
     */
    Uni<SessionLine> createSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Farm and packing shed each arrive both as a name string and as an object, and the signature
     * does not tie each pair together.
     */
    Uni<SessionLine> updateSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line, ISystems<?, ?> system, UUID... identityToken);

}
