/*
 * Classification keys for a farm's settings, audit actions and state. classificationDescription()
 * gives the readable text and toString() gives the constant name.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to a farm
 */
public enum FarmClassifications {

	/**
	 * This constant shares the enum's name, so it is reached as
	 * FarmClassifications.FarmClassifications.
	 */
	FarmClassifications("Farm classifications"),
	ProjectorMessageDuration("Projector message duration"),
	DatabaseScriptNumber("Database script number"),
	ReportServerURL("Report server URL"),
	PrinterName("Printer name"),
	/**
	 * PrinterPPLB, FarmAutoOpen, FarmSystem and FarmCompressed are the four constants whose
	 * descriptions are worded as yes/no conditions ("If ...").
	 */
	PrinterPPLB("If the printer uses PPLB"),
	FarmAutoOpen("If the farm opens automatically"),
	FarmCreatedOn("Farm created on"),
	FarmLastUpdated("Farm last updated"),
	/**
	 * These four action keys record that the farm was created, copied, deleted or updated.
	 */
	CreatedTheFarm("Created the farm"),
	CopiedTheFarm("Copied the farm"),
	DeletedTheFarm("Deleted the farm"),
	UpdatedTheFarm("Updated the farm"),
	FarmState("Farm state"),
	FarmSystem("If a farm is the system farm"),
	FarmCompressed("If the farm state is compressed"),
	StaffSessionState("Staff session state");

	private final String description;

	FarmClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
