/*
 * Event type keys for the grader system. Six entities (server, grader, line, packing shed, farm,
 * staff) each have an added, an updated and a deleted event. The last three events cover XST
 * received, barcode received and unit weighed.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the event types of the grader system
 */
public enum GraderEventTypes {

	AddedAServer("Added a server"),
	UpdatedAServer("Updated a server"),
	DeletedAServer("Deleted a server"),
	AddedAGrader("Added a grader"),
	UpdatedAGrader("Updated a grader"),
	DeletedAGrader("Deleted a grader"),
	AddedALine("Added a line"),
	UpdatedALine("Updated a line"),
	DeletedALine("Deleted a line"),
	/**
	 * The name says PackShed while the description spells out "packing shed". Lookups made with
	 * toString() use the name.
	 */
	AddedAPackShed("Added a packing shed"),
	UpdatedAPackShed("Updated a packing shed"),
	DeletedAPackShed("Deleted a packing shed"),
	AddedAFarm("Added a farm"),
	UpdatedAFarm("Updated a farm"),
	DeletedAFarm("Deleted a farm"),
	AddedStaff("Added staff"),
	UpdatedStaff("Updated staff"),
	DeletedStaff("Deleted staff"),
	XSTReceived("XST received"),
	BarcodeReceived("Barcode received"),
	UnitWeighed("Unit weighed");

	private final String description;

	GraderEventTypes(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
