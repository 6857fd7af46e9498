package za.co.pelbeto.server.dbfields;

/**
 * Holds the rules types of pack instructions and packing materials
 */
public enum PackRulesTypes {

	PackInstruction("Pack instruction"),
	PackingMaterial("Packing material");

	private final String description;

	PackRulesTypes(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
