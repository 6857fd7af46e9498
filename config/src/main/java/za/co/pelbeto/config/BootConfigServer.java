package za.co.pelbeto.config;

/**
 * The server's boot settings.
 */
public class BootConfigServer {
	/**
	 * The name of the ActivityMaster enterprise that holds the packhouse's data.
	 */
	public static String applicationName = "UWE";
}
