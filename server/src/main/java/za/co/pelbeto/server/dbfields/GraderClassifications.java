/*
 * Classification keys describing a grader. They cover its team, station, status, serial, module
 * and firmware, several timestamps, seven standard weights, display settings, waste tare, signal
 * strength and three checksums. classificationDescription() gives the readable text and toString()
 * gives the constant name.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to a grader
 */
public enum GraderClassifications {

	Grader("Grader"),
	GraderTeam("Grader team"),
	GraderStationNumber("Grader station number"),
	GraderStatus("Grader status"),
	/**
	 * Four timestamp keys: last cleared, last stats, last ack and idle since.
	 */
	GraderLastClearedTime("Grader last cleared time"),
	GraderLastStatsTime("Grader last stats time"),
	GraderLastAckTime("Grader last ack time"),
	GraderIdleSinceTime("Grader idle since time"),
	/**
	 * Seven numbered standard-weight keys, 1 to 7. The number appears in both the name and the
	 * description.
	 */
	GraderStandardWeight1("Grader standard weight 1"),
	GraderStandardWeight2("Grader standard weight 2"),
	GraderStandardWeight3("Grader standard weight 3"),
	GraderStandardWeight4("Grader standard weight 4"),
	GraderStandardWeight5("Grader standard weight 5"),
	GraderStandardWeight6("Grader standard weight 6"),
	GraderStandardWeight7("Grader standard weight 7"),
	GraderFilter("Grader filter"),
	GraderStatsDisplay("Grader stats display"),
	GraderStyleDisplay("Grader style display"),
	GraderWasteTare("Grader waste tare"),
	GraderSignalStrength("Grader signal strength"),
	GraderSerial("Grader serial"),
	GraderModule("Grader module"),
	GraderFirmware("Grader firmware"),
	GraderMaterialChecksum("Grader material checksum"),
	GraderPackGroupChecksum("Grader pack group checksum"),
	GraderPackInstructionChecksum("Grader pack instruction checksum"),
	/**
	 * This is the only constant in this enum whose description is worded as a yes/no condition.
	 */
	GraderEnabled("If the grader is enabled");

	private final String description;

	GraderClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
