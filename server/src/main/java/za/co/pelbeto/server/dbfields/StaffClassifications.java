/*
 * Fixed set of classification keys for staff members and their timesheets, each paired with a
 * readable description that classificationDescription() returns. StaffMemberClassifications and
 * StaffTimeSheetsClassifications describe groups rather than single fields. Every constant after
 * the second group header concerns timesheets.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to staff members and their timesheets
 */
public enum StaffClassifications {

	/**
	 * values() returns these in declaration order, so inserting or moving a constant shifts the
	 * ordinal of every constant after it.
	 */
	StaffMemberClassifications("Staff member classifications"),
	Title("Title"),
	Gender("Gender"),
	RFID("RFID"),
	StaffID("Staff ID"),
	RFTagString("RF tag string"),
	ContactNumber("Contact number"),
	EmergencyContactNumber("Emergency contact number"),
	StaffMemberEnabled("If the staff member is enabled"),
	StaffMemberCurrentStationNumber("Staff member current station number"),
	StaffMemberStartingStationNumber("Staff member starting station number"),
	StaffMemberPreviousStationNumber("Staff member previous station number"),
	StaffTimeSheetsClassifications("Staff time sheets classifications"),
	StaffTimesheetName("Staff timesheet name"),
	StaffTimesheetDescription("Staff timesheet description"),
	StaffTimesheetDate("Staff timesheet date"),
	StaffTimesheetStartDate("Staff timesheet start date"),
	StaffTimesheetEndDate("Staff timesheet end date"),
	SessionStaffTimesheetsResourceItem("Session staff timesheets resource item");

	private final String description;

	StaffClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
