/*
 * Records a staff member's clock-in period as a PackingStaffTimesheet arrangement and attaches it
 * under the arrangement of its packing session. createTimesheet first creates the arrangement and
 * adds five classifications one after another: staff number, station number, start date, start
 * time and end time. It then looks up the session arrangement by the session's id and adds the
 * timesheet as its child. Every step shares the caller's Mutiny.Session and runs in sequence. The
 * caller gets back the PackingStaffTimesheet it passed in, not the stored arrangement.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Staff timesheets: PackingStaffTimesheet arrangements linked under their session's arrangement. Only createTimesheet
 * is called in this module; the other members have no behaviour here.
 */
@Singleton
public class StaffTimesheetService implements IStaffTimesheetService<StaffTimesheetService>
{
	/**
	 * Injected by Guice. createTimesheet uses it twice: to create the timesheet arrangement, and
	 * to find the session arrangement that the timesheet is linked under.
	 */
	@Inject
	private IArrangementsService<?> arrangementsService;

	/**
	 * Stores the timesheet (staff number, station, start and end) and links it under the session's arrangement
	 * (StaffTimeSheetsClassifications, value = staff number).
	 */
	@Override
	public Uni<PackingStaffTimesheet> createTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff staff, Station<?> station, PackingSession<?> currentSession,
	                                                  PackingStaffTimesheet staffTimesheet, IInvolvedParty<?, ?> ip, ISystems<?, ?> system, UUID... identityToken)
	{
		// The arrangement reuses the timesheet's id, and PackingStaffTimesheet.toString() supplies
		// the constant name as its type. Each call(...) waits for the one before and passes the
		// same arrangement on. This means the shared session never runs two operations at once,
		// which Hibernate Reactive does not allow, and a failing step skips the rest. Numbers are
		// stored as text, so staff 17 at station 3 is stored as "17" and "3". StaffTimesheetDate
		// keeps only the start's date (ISO_LOCAL_DATE); start and end keep time and offset. The
		// child link's value is the staff number.
		return arrangementsService.create(session, GraderArrangementTypes.PackingStaffTimesheet.toString(), staffTimesheet.getId(),
		                                  StaffClassifications.StaffTimeSheetsClassifications.toString(), currentSession.getId().toString(), system, identityToken)
		                          .call(timesheet -> timesheet.addOrUpdateClassification(session, StaffClassifications.StaffID, "" + staffTimesheet.getStaffMemberNumber(), system, identityToken))
		                          .call(timesheet -> timesheet.addOrUpdateClassification(session, StaffClassifications.StaffMemberCurrentStationNumber, "" + staffTimesheet.getStationNumber(), system, identityToken))
		                          .call(timesheet -> timesheet.addOrUpdateClassification(session, StaffClassifications.StaffTimesheetDate,
		                                                                                 staffTimesheet.getStartDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE), system, identityToken))
		                          .call(timesheet -> timesheet.addOrUpdateClassification(session, StaffClassifications.StaffTimesheetStartDate,
		                                                                                 staffTimesheet.getStartDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), system, identityToken))
		                          .call(timesheet -> timesheet.addOrUpdateClassification(session, StaffClassifications.StaffTimesheetEndDate,
		                                                                                 staffTimesheet.getEndDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), system, identityToken))
		                          .call(timesheet -> arrangementsService.find(session, currentSession.getId())
		                                                                .chain(sessionArrangement -> sessionArrangement.addChild(session, timesheet,
		                                                                        StaffClassifications.StaffTimeSheetsClassifications.toString(),
		                                                                        "" + staffTimesheet.getStaffMemberNumber(), system, identityToken)))
		                          .replaceWith(staffTimesheet);
	}

	@Override
	public Uni<Boolean> removeTimeSheets(Mutiny.Session session, UUID farmName, Integer staffNumber, Integer stationNumber)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsForSession(Mutiny.Session session, UUID packingSessionSystemID)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Mutiny.Session session, UUID packingSessionSystemID)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> updateCache(Mutiny.Session session, boolean newTimesheets, UUID packingSessionSystemID, List<PackingStaffTimesheet> allSessionTimeSheets)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaffTimesheet> updateTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff staffMember, Station<?> stationPackingStaff, PackingSession<?> currentSession, PackingStaffTimesheet staffTimesheet, IInvolvedParty<?, ?> ip, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaffTimesheet> removeTimesheet(Mutiny.Session session, Farm<?> farm, PackingSession<?> currentSession, PackingStaffTimesheet sheet)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<Boolean> isStaffLoggedIn(Mutiny.Session session, PackingStaff staffMember, PackingSession<?> currentSession, Station<?> stationPackingStaff, OffsetDateTime clockInDate)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaffTimesheet> isLoggedIn(Mutiny.Session session, UUID packingSessionSystemID, Integer integer, OffsetDateTime packingDateTime)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime packingDate)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime start, OffsetDateTime finish)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> toTimesheets(Mutiny.Session session, UUID packingSessionSystemName)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, OffsetDateTime packingDate)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, OffsetDateTime from, OffsetDateTime to)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, Integer staffNumber)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffStationDto, Integer staffNumber, OffsetDateTime packingDate)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime packingDate)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, boolean includeOpen, boolean includeClosed)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, boolean includeOpen)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime packingDateTime, boolean logActions)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, Integer websocketStationNumber)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, Integer stationInteger, OffsetDateTime packingDateTime)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionSystemID, UUID isClockedIn)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumberInteger, UUID staffTimesheetCode)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime packingDate)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(Mutiny.Session session, UUID packingSessionSystemID, Integer staffNumber, OffsetDateTime date)
	{
		throw new UnsupportedOperationException();
	}
}
