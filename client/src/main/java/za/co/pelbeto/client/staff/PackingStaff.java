package za.co.pelbeto.client.staff;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff member of the farm who packs at a station.
 */
@Getter
@Setter
public class PackingStaff
{
	/**
	 * The staff number; -10111 is the system grader that logs on to every station.
	 */
	private int staffId;
	/**
	 * The station the staff member starts a session at.
	 */
	private int startingStationNumber;
}
