/*
 * Defines the fixed set of classification keys for packing sessions, their lines and stations,
 * session measurements, measurement units and the session chain states. Each constant carries a
 * description text and an EnterpriseClassificationDataConcepts value that marks what the
 * classification attaches to: an arrangement classification, an arrangement resource item or an
 * event classification. Callers read the key through classificationValue, which is the constant's
 * own Java name, so renaming a constant changes the key it produces. The description and concept
 * are read through classificationDescription and concept, and the enum holds no other state.
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

/**
 * Holds the Classifications associated to a packing session
 */
public enum PackingSessionClassifications {

	/**
	 * Session-level group: the first constant heads the group, and the scalar session attributes
	 * that follow (status, dates, farm and packshed ids) use ArrangementXClassification. The three
	 * result entries below use ArrangementXResourceItem instead.
	 */
	PackingSessionClassifications("Packing Session Classifications ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	ReportName("The name to display on reports ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStatus("The status of the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionSystem("If a session is a system", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStartDate("The starting date of a session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionCompressed("If a session is compressed", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionPlanningDate("The date the session started being planned", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionEndDate("The ending date of a session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionFarmID("The farm id of a session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionPackshedID("The packshed id of a session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	/**
	 * Result constants are tagged as arrangement resource items rather than classifications. Code
	 * that looks up results by concept must use ArrangementXResourceItem for these three and their
	 * line and station counterparts.
	 */
	PackingSessionScaleResults("Session Scale Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	PackingSessionBarcodeResults("Session Barcode Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	PackingSessionWasteResults("Session Waste Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),


	/**
	 * Line-level group, built the same way as the session group: name and status are
	 * classifications and the three result entries are resource items. Its group header has the
	 * same description text as the session header at the top, so only the constant name tells the
	 * two apart.
	 */
	PackingSessionLineClassifications("Packing Session Classifications ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionLineName("Line Name ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionLineStatus("Line Status ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionLineScaleResults("Line Scale Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	PackingSessionLineBarcodeResults("Line Barcode Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	PackingSessionLineWasteResults("Line Waste Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),


	/**
	 * Station-level group. Besides the name and status, it holds grader numbering, running totals
	 * and counts, a cleared-statistics flag and the linked packing group id as classifications.
	 * Results, pack instruction results and assigned staff are resource items.
	 */
	PackingSessionStationClassifications("Station Packing Details Classifications", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationName("Station Name ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationStatus("Station Status", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationScaleResults("Station Scale Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	StationBarcodeResults("Station Barcode Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	StationWasteResults("Station Waste Results ", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	StationNumber("Station Number", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationGraderNumber("Station Grader Number", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationRunningTotals("Station Running Totals", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationRunningCounts("Station Running Counts", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationStatisticsCleared("Station Flag for if the clear statistics has been run", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationPackingGroupId("The arrangement ID for the associated Packing Group", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationLineName("Station Line Name", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	StationResults("Station Packing Results", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	StationPackInstructionResults("Station Pack Instruction Results", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	/**
	 * StationStaff is a resource item, unlike the scalar station attributes above it, matching its
	 * description of staff currently assigned to the station.
	 */
	StationStaff("Staff that are currently assigned to the station on the graders", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),


	/**
	 * Station creation date plus the pay and target settings used for EKW-based bonus figures (pay
	 * per instruction, target kg, units to reach EKW, cents after target). All of them are plain
	 * arrangement classifications.
	 */
	PackingSessionStationCreatedDate("Station Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationTarget("Session Station Name ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationPayPerInstruction("Station Pay per Instruction ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationTargetReachEKWKg("Station Target Reach EKW Kg", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationNumberOfUnitsReachEKW("Station Number of Units to Reach EKW", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionStationNumberOfCentsAfterTargetReached("Station Number of Cents after Target Reached ", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	/**
	 * PackingSessionState sits apart from PackingSessionStatus at the top. The two are separate
	 * keys because their names differ, even though their descriptions are close.
	 */
	PackingSessionState("The state of the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),

	/**
	 * These two constants share their description text with PackingSessionState. Code that needs
	 * to tell them apart must use classificationValue and not classificationDescription.
	 */
	PackingSessionMeasurements("The state of the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionMeasurementStateId("The state of the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),

	/**
	 * Session measurement group, all ArrangementXClassification. Many constants in it share the
	 * same description text, so the description cannot be used to find a constant.
	 */
	SessionMeasurements("Measurements relating to the performance of a session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementCreatedDate("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementLastUpdatedDate("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),

	/**
	 * Measurement values come in pairs: a constant ending in ID and one without it, for scale and
	 * barcode measurements and for pack-instruction scale and barcode kg and counts. The ID member
	 * of each pair keeps its own separate key.
	 */
	SessionMeasurementScaleMeasurementsID("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementScaleMeasurements("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementBarcodeMeasurements("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementBarcodeMeasurementsID("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionScalePackedKgID("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionScalePackedKg("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodePackedKgID("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodePackedKg("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionScaleCountID("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionScaleCount("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodeCountID("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackInstructionBarcodeCount("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementFarmId("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementPackshedId("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementSessionId("Measurement Created Date", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementGeneratedByString("Measurement was generated by", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementStationId("Measurement applied to station", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementIsBarcode("Measurement is for barcode", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	/**
	 * Up to four product slots, P1 to P4, each made of a product UUID constant and its session
	 * count and kgs constants. A fifth product would need three new constants in the same pattern.
	 */
	SessionMeasurementP1("Product 1 UUID", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP1Count("Product 1 count for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP1Kgs("Product 1 kgs packed for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP2("Product 2 UUID", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP2Count("Product 2 count for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP2Kgs("Product 2 kgs packed for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP3("Product 3 UUID", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP3Count("Product 3 count for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP3Kgs("Product 3 kgs packed for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP4("Product 4", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP4Count("Product 4 count for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementP4Kgs("Product 4 kgs packed for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	/**
	 * Session totals for lockouts and waste, then the EKW figures: current, daily target, bonus
	 * threshold and the divisor baseline.
	 */
	SessionMeasurementLockoutsCount("The total number of lockouts for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementWasteCount("Waste count for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementWasteKgs("Waste kgs for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementCurrentEKW("The current EKW the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementTargetEKW("The target EKW for the day for the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementBonusEKW("The target EKW required in order to apply bonus cents to the session", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	SessionMeasurementEKWBaseLine("The EKW specified Divisor", EnterpriseClassificationDataConcepts.ArrangementXClassification),

	/**
	 * The measurement unit group is the only one tagged EventXClassification, so its constants
	 * classify events and not arrangements like every constant above.
	 */
	MeasurementUnit("A Measurement Unit", EnterpriseClassificationDataConcepts.EventXClassification),

	/**
	 * Flags for whether a unit came from a barcode and whether it is a waste update. Several unit
	 * constants below reuse the waste-update description text.
	 */
	MeasurementUnitCreatedDate("A Measurement Unit", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitIsBarcode("If it was a barcode", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitIsWaste("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),

	/**
	 * Keeps the source string a unit was created from, alongside the station, pack instruction,
	 * farm, packshed and session ids it belongs to.
	 */
	MeasurementUnitGeneratedByString("The original string that created this unit", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitStationId("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitPackInstructionId("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitFarmId("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitPackshedId("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitSessionId("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	/**
	 * Each unit has both a per-unit value and a running value, for kgs and for counts, each under
	 * its own key.
	 */
	MeasurementUnitKgs("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitRunningKgs("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitCount("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	MeasurementUnitRunningCount("If it is a waste update", EnterpriseClassificationDataConcepts.EventXClassification),
	/**
	 * Chain state constants for a session's planned, started and finalized stages, tagged as
	 * arrangement classifications.
	 */
	PackingSessionChainPlannedClassification("Chain: Session Planned State", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionChainStartedClassification("Chain: Session Started State", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	PackingSessionChainFinalizedClassification("Chain: Session Finalized State", EnterpriseClassificationDataConcepts.ArrangementXClassification),
	/**
	 * Chain entries for lines and stations are resource items. This semicolon ends the constant
	 * list, so any new constant must go before it.
	 */
	PackingSessionChainLinesResourceItemClassification("Chain: Lines Resource Items", EnterpriseClassificationDataConcepts.ArrangementXResourceItem),
	PackingSessionChainStationsResourceItemClassification("Chain: Stations Resource Items", EnterpriseClassificationDataConcepts.ArrangementXResourceItem);

	/**
	 * Set once by either constructor and never changed, so each constant's description is fixed
	 * for the life of the program.
	 */
	private final String description;

	/**
	 * Not final and not set by the one-argument constructor, so it stays null for a constant built
	 * that way.
	 */
	private EnterpriseClassificationDataConcepts concept;

	/**
	 * Two-argument constructor, used by every constant listed above. It stores both the
	 * description and the concept.
	 */
	PackingSessionClassifications(String description, EnterpriseClassificationDataConcepts concept) {
		this.description = description;
		this.concept = concept;
	}

	/**
	 * Stores only the description, leaving concept null. A constant declared with one argument
	 * would make concept() return null, so callers must handle null for such a constant.
	 */
	PackingSessionClassifications(String description) {
		this.description = description;
	}

	/**
	 * Returns the description exactly as declared, including any trailing space, for example
	 * "Packing Session Classifications " with its final space.
	 */
	public String classificationDescription() {
		return description;
	}

	/**
	 * Returns the classification kind given at declaration, or null when the constant was built
	 * with the one-argument constructor.
	 */
	public EnterpriseClassificationDataConcepts concept() {
		return this.concept;
	}

	/**
	 * The key is Enum.name(), for example "StationNumber" for the StationNumber constant. It is
	 * not the description text, so the key is unique per constant even where descriptions repeat.
	 */
	public String classificationValue() {
		return this.name();
	}
}
