package za.co.pelbeto.client.packinstruction;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader of a session line that does not hold a pack instruction yet.
 */
@Getter
@Setter
public class InstructionMissingGraderDetails
{
	private Integer stationNumber;
	private UUID graderId;
	private Integer graderNumber;
	private UUID lineId;
	private String lineName;
	private String status;
	private String note;
}
