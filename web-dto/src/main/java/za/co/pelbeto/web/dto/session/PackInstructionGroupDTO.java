package za.co.pelbeto.web.dto.session;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.PackInstructionDTO;

/**
 * A group of up to five pack instructions, as assigned to a line.
 */
@Getter
@Setter
public class PackInstructionGroupDTO {
	private UUID id;
	private String name;
	private Integer checksum;
	private PackInstructionDTO instruction1;
	private PackInstructionDTO instruction2;
	private PackInstructionDTO instruction3;
	private PackInstructionDTO instruction4;
	private PackInstructionDTO instruction5;
}
