/*
 * Fixed set of packing shed classification keys, each paired with a readable description that
 * classificationDescription() returns. The first constant's description names the whole group,
 * while the others name single settings, defaults and flags of a shed.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to a packing shed
 */
public enum PackshedClassifications {

	PackShedClassifications("Packing shed classifications"),
	PackShedCreatedOn("Packing shed created on"),
	PackShedLastUpdated("Packing shed last updated"),
	MaximumPackingKilogrammes("Maximum packing kilogrammes"),
	MaximumWasteKilogrammes("Maximum waste kilogrammes"),
	CalibrationGrams("Calibration grams"),
	CalibrationGramValue("Calibration gram value"),
	WasteWarningDefault("Waste warning default"),
	WasteSevereDefault("Waste severe default"),
	PackingWarningDefault("Packing warning default"),
	PackingSevereDefault("Packing severe default"),
	BonusPerPackInstructionDefault("Bonus per pack instruction default"),
	PackShedSystem("If a packing shed is the system packing shed");

	/**
	 * The constructor sets this once for each constant, and constants are never rebuilt, so the
	 * text cannot change while running.
	 */
	private final String description;

	PackshedClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
