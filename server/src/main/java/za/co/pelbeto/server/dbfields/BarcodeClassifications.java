/*
 * Names the classification keys for barcodes, barcode templates and barcode batches. Each constant
 * carries readable text returned by classificationDescription(). Callers that use toString() get
 * the constant name instead, because the enum does not override it. After the five general keys
 * listed first, the constants fall into template layout settings, batch bookkeeping and
 * per-barcode details.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to barcodes, barcode templates and barcode batches
 */
public enum BarcodeClassifications {

	Barcodes("Barcodes"),
	BarcodesPrinter("Barcodes printer"),
	BarcodeTemplate("Barcode template"),
	BarcodeBatch("Barcode batch"),
	Barcode("Barcode"),
	BarcodeTemplateName("Barcode template name"),
	BarcodeTemplateCreatedDateTime("Barcode template created date time"),
	BarcodeTemplateLastUpdatedDateTime("Barcode template last updated date time"),
	/**
	 * Column count, print area, barcode area and spacing constants together describe a template's
	 * geometry.
	 */
	BarcodeTemplateNumberOfColumns("Barcode template number of columns"),
	BarcodeTemplatePrintAreaWidth("Barcode template print area width"),
	BarcodeTemplatePrintAreaHeight("Barcode template print area height"),
	BarcodeTemplateBarcodeAreaHeight("Barcode template barcode area height"),
	BarcodeTemplateBarcodeAreaWidth("Barcode template barcode area width"),
	BarcodeTemplateSpaceInBetween("Barcode template space in between"),
	BarcodeTemplateSpaceBottom("Barcode template space bottom"),
	/**
	 * There are four Show... flags, one each for the pack instruction name, weight, station and
	 * barcode number. Each flag has a matching ...Top and ...Left constant below.
	 */
	BarcodeTemplateShowPackInstructionName("Barcode template show pack instruction name"),
	BarcodeTemplateShowPackInstructionWeight("Barcode template show pack instruction weight"),
	BarcodeTemplateShowPackInstructionStation("Barcode template show pack instruction station"),
	BarcodeTemplateShowPackInstructionBarcodeNumber("Barcode template show pack instruction barcode number"),
	BarcodeTemplateBarcodeAreaTop("Barcode template barcode area top"),
	BarcodeTemplateBarcodeAreaLeft("Barcode template barcode area left"),
	BarcodeTemplateShowPackInstructionNameTop("Barcode template show pack instruction name top"),
	BarcodeTemplateShowPackInstructionNameLeft("Barcode template show pack instruction name left"),
	BarcodeTemplateShowPackInstructionWeightTop("Barcode template show pack instruction weight top"),
	BarcodeTemplateShowPackInstructionWeightLeft("Barcode template show pack instruction weight left"),
	BarcodeTemplateShowPackInstructionStationTop("Barcode template show pack instruction station top"),
	BarcodeTemplateShowPackInstructionStationLeft("Barcode template show pack instruction station left"),
	BarcodeTemplateShowPackInstructionBarcodeNumberTop("Barcode template show pack instruction barcode number top"),
	BarcodeTemplateShowPackInstructionBarcodeNumberLeft("Barcode template show pack instruction barcode number left"),
	/**
	 * Batch keys cover the generation time, three counters (barcode, scanned, generated), and the
	 * session, colour, pack instruction and state the batch is tied to.
	 */
	BarcodeBatchGeneratedDateTime("Barcode batch generated date time"),
	BarcodeBatchBarcodeCount("Barcode batch barcode count"),
	BarcodeBatchScannedCount("Barcode batch scanned count"),
	BarcodeBatchGeneratedCount("Barcode batch generated count"),
	BarcodeBatchGeneratedSessionID("Barcode batch generated session ID"),
	BarcodeBatchGeneratedColour("Barcode batch generated colour"),
	BarcodeBatchPackInstructionID("Barcode batch pack instruction ID"),
	BarcodeBatchState("Barcode batch state"),
	BarcodeBatchStateID("Barcode batch state ID"),
	BarcodeString("Barcode string"),
	/**
	 * This is the only constant in this enum whose description is worded as a yes/no condition
	 * rather than a noun.
	 */
	BarcodeIsScanned("If the barcode is scanned"),
	BarcodeBatchNumber("Barcode batch number"),
	/**
	 * Per-barcode keys link a barcode back to the template, batch, station, station pack
	 * instruction and scanning session.
	 */
	BarcodeGeneratedTemplateID("Barcode generated template ID"),
	BarcodeGeneratedDateTime("Barcode generated date time"),
	BarcodeGeneratedBatchID("Barcode generated batch ID"),
	BarcodeGeneratedStationID("Barcode generated station ID"),
	BarcodeGeneratedStationPackInstructionID("Barcode generated station pack instruction ID"),
	BarcodeGeneratedStationScannedSessionID("Barcode generated station scanned session ID");

	private final String description;

	BarcodeClassifications(String description) {
		this.description = description;
	}

	/**
	 * Returns the readable text. For example, BarcodeIsScanned gives "If the barcode is scanned",
	 * while its toString() gives "BarcodeIsScanned".
	 */
	public String classificationDescription() {
		return description;
	}
}
