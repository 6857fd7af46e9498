/*
 * Declares the reactive reads and writes on packing-staff timesheets within a packing session,
 * keyed by the session's UUID along with staff numbers, station numbers and clock-in times.
 * Create, update and remove each handle a single timesheet. Most reads return lists narrowed by
 * station, staff member, one time, a from-to pair or boolean flags. Every method takes the
 * caller's Mutiny.Session first and answers with a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;

public interface IStaffTimesheetService<J extends IStaffTimesheetService<J>>
{
    /**
     * The farm arrives as a UUID in the parameter farmName. Both numbers are boxed Integers, so
     * they can be null.
     */
    Uni<Boolean> removeTimeSheets(Mutiny.Session session, UUID farmName, Integer staffNumber, Integer stationNumber);

    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsForSession(Mutiny.Session session, UUID packingSessionSystemID);

    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Mutiny.Session session, UUID packingSessionSystemID);

    /**
     * The boolean comes before the session UUID here, while the getStaffTimeSheets overloads put
     * their booleans last.
     */
    Uni<List<PackingStaffTimesheet>> updateCache(Mutiny.Session session, boolean newTimesheets, UUID packingSessionSystemID, List<PackingStaffTimesheet> allSessionTimeSheets);

    /**
     * Create and update take the same argument list, ending in an IInvolvedParty, an ISystems and
     * optional identity tokens. removeTimesheet needs only the farm, the session and the sheet.
     */
    Uni<PackingStaffTimesheet> createTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff staff, Station<?> station, PackingSession<?> currentSession, PackingStaffTimesheet staffTimesheet, IInvolvedParty<?, ?> ip, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaffTimesheet> updateTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff staffMember, Station<?> stationPackingStaff, PackingSession<?> currentSession, PackingStaffTimesheet staffTimesheet, IInvolvedParty<?, ?> ip, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaffTimesheet> removeTimesheet(Mutiny.Session session, Farm<?> farm, PackingSession<?> currentSession, PackingStaffTimesheet sheet);

    Uni<Boolean> isStaffLoggedIn(Mutiny.Session session, PackingStaff staffMember, PackingSession<?> currentSession, Station<?> stationPackingStaff, OffsetDateTime clockInDate);

    Uni<PackingStaffTimesheet> isLoggedIn(Mutiny.Session session, UUID packingSessionSystemID, Integer integer, OffsetDateTime packingDateTime);

    /**
     * The two overloads differ in arity: this one takes one OffsetDateTime, and the other takes a
     * start and a finish.
     */
    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime packingDate);

    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime start, OffsetDateTime finish);

    Uni<List<PackingStaffTimesheet>> toTimesheets(Mutiny.Session session, UUID packingSessionSystemName);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, OffsetDateTime packingDate);

    Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, OffsetDateTime from, OffsetDateTime to);

    Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, Integer staffNumber);

    Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, Integer staffNumber, OffsetDateTime packingDate);

    /**
     * The overload is chosen from the fourth argument's type: Integer picks the station overload,
     * OffsetDateTime the date overload, and boolean the includeOpen overload. A plain int boxes to
     * Integer. A bare null matches both Integer and OffsetDateTime and does not compile, because a
     * boolean cannot be null.
     */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime packingDate);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, boolean includeOpen, boolean includeClosed);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, boolean includeOpen);

    /**
     * With five arguments, OffsetDateTime then boolean picks this overload. Integer then
     * OffsetDateTime picks the station-and-time overload, and two booleans pick the includeOpen
     * and includeClosed overload.
     */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime packingDateTime, boolean logActions);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, Integer websocketStationNumber);

    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, Integer stationInteger, OffsetDateTime packingDateTime);

    Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionSystemID, UUID isClockedIn);

    /**
     * This overload adds an Integer staff number before the UUID, while the one above finds a
     * sheet from two UUIDs alone.
     */
    Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumberInteger, UUID staffTimesheetCode);

    Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime packingDate);

    Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime date);
}
