package za.co.pelbeto.constants;

/**
 * Constants shared by the UWE modules.
 */
public final class UWEConstants {

	/**
	 * The largest material image, in bytes, that is sent to the graders as it is; larger images are re-encoded smaller.
	 */
	public static final int maxFileSize = 100 * 1024;

	private UWEConstants() {
	}
}
