/*
 * Resource item type keys for the grader system: the grader itself, material images and session
 * measurements. The session measurement keys come in scale and barcode pairs for measurements,
 * packed kilograms and counts.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the resource item types of the grader system
 */
public enum GraderMasterResourceItemTypes {

	Grader("Grader"),
	/**
	 * This has the same name and description as MaterialClassifications.MaterialImage, but it is a
	 * different enum type. Where one of the two types is expected, the other does not fit.
	 */
	MaterialImage("Material image"),
	MaterialImageBufferImage("Material image buffer image"),
	SessionMeasurementScaleMeasurements("Session measurement scale measurements"),
	SessionMeasurementBarcodeMeasurements("Session measurement barcode measurements"),
	SessionMeasurementPackInstructionScalePackedKg("Session measurement pack instruction scale packed kg"),
	SessionMeasurementPackInstructionBarcodePackedKg("Session measurement pack instruction barcode packed kg"),
	SessionMeasurementPackInstructionScaleCount("Session measurement pack instruction scale count"),
	SessionMeasurementPackInstructionBarcodeCount("Session measurement pack instruction barcode count");

	private final String description;

	GraderMasterResourceItemTypes(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
