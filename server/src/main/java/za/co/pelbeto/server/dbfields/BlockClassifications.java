/*
 * Classification keys for blocks and pack instruction groups. classificationDescription() gives
 * the readable text and toString() gives the constant name.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to a block and a pack instruction group
 */
public enum BlockClassifications {

	/**
	 * This constant shares the enum's name, so code outside the enum refers to it as
	 * BlockClassifications.BlockClassifications.
	 */
	BlockClassifications("Block classifications"),
	BlockNumber("Block number"),
	BlockYear("Block year"),
	BlockVariety("Block variety"),
	BlockRootStock("Block root stock"),
	BlockBetweenRow("Block between row"),
	BlockInRow("Block in row"),
	BlockTotalStock("Block total stock"),
	BlockArea("Block area"),
	BlockWateringSystem("Block watering system"),
	BlockShade("Block shade"),
	/**
	 * The constants from here on belong to pack instruction groups, not blocks.
	 */
	PackInstructionGroupClassifications("Pack instruction group classifications"),
	PackInstructionGroupDefaultBlock("Pack instruction group default block"),
	PackInstructionGroupIcon("Pack instruction group icon");

	private final String description;

	BlockClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
