package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;

/**
 * How the staff of a packing session earn their bonus.
 */
@Getter
@Setter
public class PackingSessionBonusStructureDTO {
	/** Pay per unit of the pack instruction rather than per EKW */
	private boolean payPerInstructionUnit;
	/** Put the staff at their starting stations when the session starts */
	private boolean importStaffStartingStations;
	/** The EKW (kg) a staff member must reach before the bonus is paid */
	private double targetReachEKW;
	/** The number of units that make up the target */
	private Integer numberOfUnitsOfTargetReachEKW;
	/** Cents paid per EKW after the target is reached */
	private double payTheStaffMemberCentsPerEKWThereafter;
}
