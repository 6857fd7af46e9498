/*
 * Classification keys for a pack instruction and its packing materials. Weight checks come as
 * low/high pairs (plain, tare and lockout limits, plus berry size). These are followed by unit
 * counts, a bonus in cents per staff member per unit, and checksum and file number keys. The
 * PackingMaterial keys cover order, weighing counts, inclusion in the per-weigh calculation and
 * tare.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to a pack instruction and its packing materials
 */
public enum PackingInstructionsClassifications {

	PackInstruction("Pack instruction"),
	PackInstructionBerryWeight("Pack instruction berry weight"),
	PackInstructionLowLimit("Pack instruction low limit"),
	PackInstructionHighLimit("Pack instruction high limit"),
	PackInstructionTareLowLimit("Pack instruction tare low limit"),
	PackInstructionTareHighLimit("Pack instruction tare high limit"),
	PackInstructionLockoutLowLimit("Pack instruction lockout low limit"),
	PackInstructionLockoutHighLimit("Pack instruction lockout high limit"),
	PackInstructionUnitWeight("Pack instruction unit weight"),
	PackInstructionBerrySizeLow("Pack instruction berry size low"),
	PackInstructionBerrySizeHigh("Pack instruction berry size high"),
	PackInstructionUnitsPerPallet("Pack instruction units per pallet"),
	PackInstructionUnitsPerBox("Pack instruction units per box"),
	PackInstructionBonusCentsPerStaffMemberPerUnit("Pack instruction bonus cents per staff member per unit"),
	PackInstructionChkSum("Pack instruction checksum"),
	PackInstructionFileNumber("Pack instruction file number"),
	/**
	 * The constant name ends in Classification, but its description is just "Packing materials".
	 */
	PackingMaterialsClassification("Packing materials"),
	PackingMaterialsOrder("Packing materials order"),
	/**
	 * This name and the next differ only in where the X sits, so check which one a caller reads or
	 * writes.
	 */
	PackingMaterialNumberOfUnitsPerXWeighing("Packing material number of units per X weighing"),
	PackingMaterialXNumberOfUnitsPerWeighing("Packing material X number of units per weighing"),
	PackingMaterialIncludePerWeighCalculation("If the packing material is included in the per weigh calculation"),
	PackingMaterialTareWeight("Packing material tare weight");

	private final String description;

	PackingInstructionsClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
