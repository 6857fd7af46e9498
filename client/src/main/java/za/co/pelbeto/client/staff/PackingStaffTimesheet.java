package za.co.pelbeto.client.staff;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The time a staff member spends logged on at a station of a packing session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackingStaffTimesheet
{
	private UUID id;
	private int staffMemberNumber;
	private Integer stationNumber;
	private OffsetDateTime startDateTime;
	private OffsetDateTime endDateTime;
	/**
	 * The factor the staff member's bonus is multiplied by.
	 */
	private double staffMultiplier;
}
