package za.co.pelbeto.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader that does not yet hold a pack instruction, and where it stands.
 */
@Getter
@Setter
public class InstructionMissingGraderDetailsDTO {
	private Integer stationNumber;
	private UUID graderId;
	private Integer graderNumber;
	private UUID lineId;
	private String lineName;
	private String status;
	private String note;
}
