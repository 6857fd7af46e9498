/*
 * Classification keys for materials: category, checksum and its timestamp, image details, total
 * stock and tare weight. classificationDescription() gives the readable text and toString() gives
 * the constant name.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Holds the classifications associated to materials
 */
public enum MaterialClassifications {

	Materials("Materials"),
	Material("Material"),
	MaterialCategory("Material category"),
	MaterialChecksum("Material checksum"),
	MaterialImage("Material image"),
	MaterialImageNumber("Material image number"),
	MaterialImageBufferText("Material image buffer text"),
	MaterialTotalStock("Material total stock"),
	MaterialChecksumTimestamp("Material checksum timestamp"),
	MaterialTareWeight("Material tare weight");

	private final String description;

	MaterialClassifications(String description) {
		this.description = description;
	}

	public String classificationDescription() {
		return description;
	}
}
