/*
 * Arrangement type keys for the grader system. StaffTimesheetService creates timesheet
 * arrangements with PackingStaffTimesheet.toString(), which yields the constant name
 * "PackingStaffTimesheet", not the description.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the arrangement types of the grader system
 */
public enum GraderArrangementTypes {

	PackingSession("Packing session"),
	PackingSessionLine("Packing session line"),
	PackingStaffTimesheet("Packing staff timesheet"),
	PackingSessionGrader("Packing session grader");

	private final String description;

	GraderArrangementTypes(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
