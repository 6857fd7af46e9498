package za.co.pelbeto.server.dbfields;

/**
 * Holds the identification types of farms, packing sheds and blocks
 */
public enum GraderIdentificationTypes {

	Farm("Farm"),
	PackShed("Packing shed"),
	Block("Block");

	private final String description;

	GraderIdentificationTypes(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
